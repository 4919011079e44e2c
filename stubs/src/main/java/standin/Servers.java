// Stand-in infrastructure: the registry from URL to the in-process stand-ins of the servers that
// cannot be had here (lookup service, SSO token service and admin, authorization and session
// vAPI services, data service, inventory service, ...). No socket is opened: a client stand-in
// asks this registry for the server of the URL its caller computed.
//
// Seeding: the system property "standin.seed.dir" names a folder whose file "servers.properties"
// lists one server per line, "<url>=<server class>|<seed file relative to the folder>". Each
// server class has a public constructor taking the java.nio.file.Path of its seed file. The
// servers are created on the first lookup; tests may register their own with register().
package standin;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class Servers {

   public static final String SEED_DIR_PROPERTY = "standin.seed.dir";

   private static final Map<String, Object> SERVERS = new ConcurrentHashMap<>();
   private static volatile boolean seeded;

   private Servers() {
   }

   /** Registers (or replaces) the server answering at the URL. */
   public static void register(String url, Object server) {
      SERVERS.put(key(url), server);
   }

   /**
    * @return the server of the given type answering at the URL, or null when no such server is
    *         there (the caller's client stand-in turns that into its connection failure)
    */
   public static <T> T find(String url, Class<T> type) {
      seed();
      Object server = url == null ? null : SERVERS.get(key(url));
      return type.isInstance(server) ? type.cast(server) : null;
   }

   /** @return every registered server of the given type */
   public static <T> java.util.List<T> all(Class<T> type) {
      seed();
      java.util.List<T> result = new java.util.ArrayList<>();
      for (Object server : SERVERS.values()) {
         if (type.isInstance(server) && !result.contains(server)) {
            result.add(type.cast(server));
         }
      }
      return result;
   }

   /** The folder of the seed files, or null when none is set. */
   public static Path seedDir() {
      String dir = System.getProperty(SEED_DIR_PROPERTY);
      return dir == null ? null : Paths.get(dir);
   }

   private static synchronized void seed() {
      if (seeded) {
         return;
      }
      seeded = true;
      Path dir = seedDir();
      if (dir == null || !Files.exists(dir.resolve("servers.properties"))) {
         return;
      }
      Properties list = new Properties();
      try (Reader reader = Files.newBufferedReader(dir.resolve("servers.properties"))) {
         list.load(reader);
         Map<String, Object> byClassAndSeed = new ConcurrentHashMap<>();
         for (String url : list.stringPropertyNames()) {
            String entry = list.getProperty(url).trim();
            // One URL list may name the same server (class and seed) several times.
            Object server = byClassAndSeed.get(entry);
            if (server == null) {
               String[] parts = entry.split("\\|", 2);
               server = Class.forName(parts[0].trim()).getConstructor(Path.class)
                     .newInstance(dir.resolve(parts[1].trim()));
               byClassAndSeed.put(entry, server);
            }
            SERVERS.putIfAbsent(key(url), server);
         }
      } catch (IOException | ReflectiveOperationException e) {
         throw new IllegalStateException("Cannot seed the stand-in servers from " + dir, e);
      }
   }

   /** Scheme and host lower-cased, default ports and a trailing slash dropped, query dropped. */
   static String key(String url) {
      URI uri = URI.create(url.trim());
      String scheme = uri.getScheme() == null ? "https" : uri.getScheme().toLowerCase();
      int port = uri.getPort();
      if ((port == 443 && "https".equals(scheme)) || (port == 80 && "http".equals(scheme))) {
         port = -1;
      }
      String path = uri.getPath() == null ? "" : uri.getPath().replaceAll("/+$", "");
      return scheme + "://" + (uri.getHost() == null ? "" : uri.getHost().toLowerCase())
            + (port == -1 ? "" : ":" + port) + path;
   }
}
