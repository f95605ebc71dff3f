// Stands in for the vendor backend's install registration (part of VendorServer): registStartup.php,
// called by com.zalnevan.network.RegisterStartup. enc (no=1) = Base64 of "deviceid#appversion#language#model";
// each install of a device is counted under "startup:<deviceid>".
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

class StartupPaths {
	static void register() {
		VendorServer.add("/registStartup.php", r -> {
			String dec = r.q.get("dec");
			String[] f = dec == null ? new String[0]
					: new String(Base64.getMimeDecoder().decode(dec.replaceAll("[^A-Za-z0-9+/=]", "")), StandardCharsets.UTF_8).split("#", -1);
			if (f.length != 4 || f[0].isEmpty()) {
				r.text("FAIL:bad request");
				return;
			}
			VendorServer.countUp("startup:" + f[0]);
			r.text("SUCCESS:" + VendorServer.count("startup:" + f[0]));
		});
	}
}
