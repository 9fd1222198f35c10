// Part of the replacement of the app's backend server (stand-in): the Do-definitions data file and the per-recipe facts.
package backend;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The Do-definitions data file (recipes, actions, triggers, connections) the server hands to the
 * app, and the per-recipe facts the server itself needs: time saved, name and server actions.
 */
final class DoDefinitions {
    final String text;
    private final Map<Integer, JsonNode> recipes = new HashMap<>();
    private final Map<Integer, JsonNode> actions = new HashMap<>();

    DoDefinitions(String text) throws IOException {
        this.text = text;
        JsonNode root = Call.JSON.readTree(text);
        for (JsonNode r : root.path("dodefs")) {
            recipes.put(r.path("doId").asInt(), r);
        }
        for (JsonNode a : root.path("actions")) {
            actions.put(a.path("id").asInt(), a);
        }
    }

    static DoDefinitions load() throws IOException {
        return new DoDefinitions(resourceText("edoDodef.json"));
    }

    boolean hasRecipe(int doId) {
        return recipes.containsKey(doId);
    }

    int timeSaved(int doId) {
        JsonNode r = recipes.get(doId);
        return r == null ? 0 : r.path("timeSaved").asInt();
    }

    String displayName(int doId) {
        JsonNode r = recipes.get(doId);
        return r == null ? "" : r.path("displayName").asText();
    }

    /** The recipe's own action ids. */
    JsonNode actionIds(int doId) {
        JsonNode r = recipes.get(doId);
        return r == null ? Call.JSON.createArrayNode() : r.path("actionIds");
    }

    /** Whether the action exists and runs on the server (executorType other than 1). */
    boolean isServerAction(int actionId) {
        JsonNode a = actions.get(actionId);
        return a != null && a.path("executorType").asInt() != 1;
    }

    String methodName(int actionId) {
        JsonNode a = actions.get(actionId);
        return a == null ? "" : a.path("methodName").asText();
    }

    /** A text file from the backend resources. */
    static String resourceText(String name) throws IOException {
        try (InputStream in = DoDefinitions.class.getResourceAsStream("/backend/" + name)) {
            if (in == null) {
                throw new IOException("missing resource backend/" + name);
            }
            return new String(Call.readAll(in), StandardCharsets.UTF_8);
        }
    }
}
