// Backend stand-in: the realtime channel of the stand-in server (what the app's PubNub replacement listens to).
// GET realtime/subscribe?channel=<name>&cursor=<n> answers {"cursor": <next>, "messages": [...]} with the messages
// published on that channel after cursor n, waiting up to 20 s for one; without a cursor it answers at once with the
// current cursor, and cursor 0 waits for messages from now on.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class Realtime {
    private static final long WAIT_MS = 20000;
    private static final int KEEP = 1000;

    private static final class Entry {
        final long cursor;
        final String channel;
        final JsonElement message;

        Entry(long cursor, String channel, JsonElement message) {
            this.cursor = cursor;
            this.channel = channel;
            this.message = message;
        }
    }

    private final List<Entry> log = new ArrayList<>();
    /**
     * Grows for the life of the server (also across resets), so old cursors never see new messages twice. It starts
     * at 1 so that no cursor handed out is 0, which asks for messages from now on.
     */
    private long cursor = 1;

    synchronized void publish(String channel, JsonElement message) {
        cursor++;
        log.add(new Entry(cursor, channel, message));
        if (log.size() > KEEP) log.remove(0);
        notifyAll();
    }

    synchronized void clear() {
        log.clear();
    }

    synchronized JsonObject subscribe(String channel, String from) throws InterruptedException {
        JsonArray found = new JsonArray();
        if (from == null || channel == null) return answer(found);
        long after;
        try {
            after = Long.parseLong(from);
        } catch (NumberFormatException e) {
            after = 0;
        }
        if (after <= 0 || after > cursor) after = cursor;
        long deadline = System.currentTimeMillis() + WAIT_MS;
        while (true) {
            for (Entry e : log) {
                if (e.cursor > after && e.channel.equals(channel)) found.add(e.message);
            }
            long left = deadline - System.currentTimeMillis();
            if (found.size() > 0 || left <= 0) return answer(found);
            wait(left);
        }
    }

    private JsonObject answer(JsonArray messages) {
        JsonObject o = new JsonObject();
        o.addProperty("cursor", cursor);
        o.add("messages", messages);
        return o;
    }
}
