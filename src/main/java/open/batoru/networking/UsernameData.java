/*
 * Keeps a process-wide map from username to badge ids. The map is filled by parsing names of the
 * form name@id@id, and the bare name is handed back.
 */
package open.batoru.networking;

import java.util.HashMap;
import java.util.Map;

public class UsernameData {
    private static final Map<String, int[]> map = new HashMap<>();

    public static String updateAndGet(String data) {
        return updateAndGet(data, false);
    }

    /**
     * For example, name@3@7 stores [3, 7] under name and returns name. A plain name is returned
     * unchanged and, when forced, its stored badges are dropped. A trailing @ yields an empty
     * field, which makes parseInt throw.
     */
    public static String updateAndGet(String data, boolean forced) {
        if (!data.contains("@")) {
            if (forced)
                map.remove(data);
            return data;
        }

        String[] args = data.split("@", -1);
        int[] badgeIds = new int[args.length - 1];
        for (int i = 1; i < args.length; i++) {
            badgeIds[i - 1] = Integer.parseInt(args[i]);
        }
        map.put(args[0], badgeIds);
        return args[0];
    }

    public static String getClean(String data) {
        int token = data.indexOf("@");
        return token == -1 ? data : data.substring(0, token);
    }

    public static int[] getBadgeIds(String username) {
        return map.get(username);
    }

    private UsernameData() {}
}
