package testsupport;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;

import backend.BackendServer;

/** Starts the backend stand-in on the app's service_host port with a copy of its data changed by edit. */
public final class Backend {

    private Backend() {}

    public static BackendServer startWith(Consumer<JsonObject> edit) throws Exception {
        JsonObject data = JsonParser.parseString(Files.readString(Paths.get("stubs/backend/data.json"))).getAsJsonObject();
        edit.accept(data);
        File file = File.createTempFile("backend", ".json");
        file.deleteOnExit();
        Files.writeString(file.toPath(), data.toString());
        System.setProperty("backend.data", file.getPath());
        try {
            return BackendServer.start(8765);
        } finally {
            System.clearProperty("backend.data");
        }
    }
}
