// Part of the replacement of the app's backend server (stand-in): /configuration/* (Do-definitions, remote configuration).
package backend;

import java.nio.charset.StandardCharsets;

/**
 * /configuration/*: the Do-definitions and the remote configuration, both served from the data
 * files edoDodef.json and edoConfigs.json (${baseUrl} becomes the address the caller used).
 */
final class ConfigurationApi {
    private final BackendServer server;

    ConfigurationApi(BackendServer server) throws Exception {
        this.server = server;
        server.config = DoDefinitions.resourceText("edoConfigs.json");
    }

    void register() {
        server.route("/configuration/getDoDefinitions", c -> serve(c, server.defs.text));
        server.route("/configuration/getEDConfiguration", c -> serve(c, server.config));
    }

    private static void serve(Call c, String text) throws Exception {
        c.send(200, "application/json; charset=utf-8",
                text.replace("${baseUrl}", c.baseUrl()).getBytes(StandardCharsets.UTF_8));
    }
}
