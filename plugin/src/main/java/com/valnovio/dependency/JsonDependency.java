/*
 * A Dependency whose content is parsed as JSON with Gson and exposed as an element, an object, a
 * primitive or an array. The object, primitive and array views are all derived from the element
 * view, which parses the text returned by getString.
 */
package com.valnovio.dependency;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class JsonDependency extends Dependency {
    private static final Gson GSON = new Gson();
    private final Lazy<JsonElement> jsonElementLazy = new Lazy<>(() -> {
        return GSON.fromJson(getString(), JsonElement.class);
    });
    private final Lazy<JsonObject> jsonObjectLazy = new Lazy<>(() -> jsonElementLazy.get().getAsJsonObject());
    private final Lazy<JsonPrimitive> jsonPrimitiveLazy = new Lazy<>(() -> jsonElementLazy.get().getAsJsonPrimitive());
    private final Lazy<JsonArray> jsonArrayLazy = new Lazy<>(() -> jsonElementLazy.get().getAsJsonArray());

    /**
     * Only the cache-relative String constructor exists here, so JSON files always live under
     * Constants.ROOT/cache.
     */
    public JsonDependency(String path, Resolver resolver) {
        super(path, resolver);
    }

    public JsonElement asJsonElement() {
        lazyResolve();
        return jsonElementLazy.get();
    }
    /**
     * Gson throws IllegalStateException when the top-level value is not an object.
     */
    public JsonObject asJsonObject() {
        lazyResolve();
        return jsonObjectLazy.get();
    }
    /**
     * Looks the key up in the top-level object. Gson returns null for a missing key and throws
     * ClassCastException when the member has a different JSON type; the keyed primitive and array
     * lookups below behave the same way.
     */
    public JsonObject asJsonObject(String key) {
        lazyResolve();
        return jsonObjectLazy.get().getAsJsonObject(key);
    }

    public JsonPrimitive asJsonPrimitive() {
        lazyResolve();
        return jsonPrimitiveLazy.get();
    }

    public JsonPrimitive asJsonPrimitive(String key) {
        lazyResolve();
        return jsonObjectLazy.get().getAsJsonPrimitive(key);
    }
    public JsonArray asJsonArray() {
        lazyResolve();
        return jsonArrayLazy.get();
    }

    public JsonArray asJsonArray(String key) {
        lazyResolve();
        return jsonObjectLazy.get().getAsJsonArray(key);
    }
}
