// Stand-in for the Fabric loader: reads the mod's fabric.mod.json for its id, version and entrypoints.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoader {
  private static final FabricLoader INSTANCE = new FabricLoader();

  private final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
  private final JsonObject mod = JsonParser.parseReader(new InputStreamReader(
      Objects.requireNonNull(classLoader.getResourceAsStream("fabric.mod.json")), StandardCharsets.UTF_8))
      .getAsJsonObject();

  public static FabricLoader getInstance() {
    return INSTANCE;
  }

  /**
   * Only knows the mod in the classpath's fabric.mod.json; Fabric finds any loaded mod.
   */
  public Optional<ModContainer> getModContainer(String id) {
    Version version = () -> mod.get("version").getAsString();
    ModMetadata metadata = () -> version;
    return Optional.<ModContainer>of(() -> metadata).filter(container -> id.equals(mod.get("id").getAsString()));
  }

  /** Creates the classes that the mod names under the key in its entrypoints. */
  public <T> List<T> getEntrypoints(String key, Class<T> type) {
    List<T> entrypoints = new ArrayList<>();
    // A missing key throws here, where Fabric gives an empty list.
    for (JsonElement className : mod.getAsJsonObject("entrypoints").getAsJsonArray(key)) {
      try {
        entrypoints.add(type.cast(Class.forName(className.getAsString(), true, classLoader)
            .getDeclaredConstructor().newInstance()));
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Can't create entrypoint " + className, e);
      }
    }
    return entrypoints;
  }
}
