// Stand-in for an event transport library internal: only the members this app's code touches.
package database;

public interface DatabaseOperation {
    Object apply(Object database);
}
