// Stand-in for the Fabric loader: reads each fabric.mod.json on the classpath for the mod's id,
// version and entrypoints.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoader {
  private static final FabricLoader INSTANCE = new FabricLoader();

  private final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
  private final List<JsonObject> mods = new ArrayList<>();

  private FabricLoader() {
    try {
      for (URL url : Collections.list(classLoader.getResources("fabric.mod.json"))) {
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
          mods.add(JsonParser.parseReader(reader).getAsJsonObject());
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static FabricLoader getInstance() {
    return INSTANCE;
  }

  public Optional<ModContainer> getModContainer(String id) {
    return mods.stream().filter(mod -> id.equals(mod.get("id").getAsString())).findFirst().map(mod -> {
      Version version = () -> mod.get("version").getAsString();
      ModMetadata metadata = () -> version;
      return () -> metadata;
    });
  }

  /** Creates the classes that the mods name under the key in their entrypoints. */
  public <T> List<T> getEntrypoints(String key, Class<T> type) {
    List<T> entrypoints = new ArrayList<>();
    for (JsonObject mod : mods) {
      JsonObject declared = mod.getAsJsonObject("entrypoints");
      if (declared == null || !declared.has(key)) {
        continue;
      }
      for (JsonElement className : declared.getAsJsonArray(key)) {
        try {
          Class<?> entrypoint = Class.forName(className.getAsString(), true, classLoader);
          entrypoints.add(type.cast(entrypoint.getDeclaredConstructor().newInstance()));
        } catch (ReflectiveOperationException e) {
          throw new IllegalStateException("Can't create entrypoint " + className, e);
        }
      }
    }
    return entrypoints;
  }
}
