// Stand-in for a task library internal: only the members this app's code touches.
package components;

import java.util.ArrayList;
import java.util.List;

import providers.ResultHolder;

public final class ListResultHolder {
    public List<Object> values;
    public final List<ResultHolder> pending = new ArrayList<>();
}
