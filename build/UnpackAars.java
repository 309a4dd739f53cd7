import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

/** Extracts classes.jar and libs/*.jar of every AAR in a folder into a classes folder. */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path to = Paths.get(args[1]);
        File[] aars = new File(args[0]).listFiles((d, n) -> n.endsWith(".aar"));
        // A missing or unreadable source folder gives null, and then nothing is copied.
        if (aars == null) return;
        for (File aar : aars) {
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        extract(new ZipInputStream(zip.getInputStream(e)), to);
                    }
                }
            }
        }
    }

    static void extract(ZipInputStream in, Path to) throws IOException {
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            if (e.isDirectory() || !e.getName().endsWith(".class")) continue;
            Path out = to.resolve(e.getName()).normalize();
            // Names that normalize to a path outside the output folder, such as ones containing
            // "..", are skipped.
            if (!out.startsWith(to)) continue;
            Files.createDirectories(out.getParent());
            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
