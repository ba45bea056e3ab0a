// Stand-in for the app's backend server: unit lists shared by the areas (textbook, video, lesson, notes): unit rows and their locked/free/paid status.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class Units {
    private Units() {
    }

    /** [[unitId, en1, en2, cn, userType, coverFile, coverUrl]…] of these units of book bookId. */
    static JsonArray rows(Request r, int bookId, JsonArray units) {
        JsonArray rows = new JsonArray();
        for (JsonElement e : units) {
            JsonObject u = e.getAsJsonObject();
            String cover = Data.str(u, "cover");
            rows.add(Reply.arr(Data.num(u, "id"), Data.str(u, "en1"), Data.str(u, "en2"), Data.str(u, "cn"),
                    userType(r, bookId, Data.num(u, "free") > 0), cover, r.fileUrl(cover)));
        }
        return rows;
    }

    /** UserType: 100 when the calling user bought the book, else 1 for free content and 0 for locked. */
    static int userType(Request r, int bookId, boolean free) {
        Store.User user = r.user();
        if (user != null && user.paidBooks.contains(bookId)) return 100;
        return free ? 1 : 0;
    }
}
