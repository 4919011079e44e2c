// Stand-in server: the local identity daemon of a machine, registered in standin.Servers at
// "vmafd://<host>" (e.g. vmafd://localhost). It answers the lookup service location and the
// machine id; a daemon not yet joined (no location) refuses with IllegalStateException.
//
// Seed file (java Properties):
//   ls.location=<URL of the lookup service, e.g. https://vc.example.local/lookupservice/sdk>
//   machine.id=<machine id>
package standin.vmafd;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class IdentityDaemon {

   /** Scheme of the daemon's URL in standin.Servers. */
   public static final String URL_SCHEME = "vmafd";

   private volatile String lookupServiceLocation;
   private volatile String machineId;

   public IdentityDaemon(Path seed) {
      Properties p = new Properties();
      try (Reader reader = Files.newBufferedReader(seed)) {
         p.load(reader);
      } catch (IOException e) {
         throw new UncheckedIOException("Cannot read identity daemon seed " + seed, e);
      }
      this.lookupServiceLocation = p.getProperty("ls.location");
      this.machineId = p.getProperty("machine.id");
   }

   public String getLookupServiceLocation() {
      String location = lookupServiceLocation;
      if (location == null || location.trim().isEmpty()) {
         throw new IllegalStateException("The machine is not joined to a lookup service");
      }
      return location.trim();
   }

   public String getMachineId() {
      String id = machineId;
      if (id == null || id.trim().isEmpty()) {
         throw new IllegalStateException("The machine has no machine id");
      }
      return id.trim();
   }
}
