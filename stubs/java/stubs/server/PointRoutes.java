// Stands in for the vendor server's translation point paths: registTranslatePoint.php (a purchase
// registered by the app credits the product's points, once per order), registUseTranslate.php (usage
// report: the used characters come off the balance), registFailOrderData.php (failed purchase report)
// and getTranslatePoint.php (the balance, read by UpdateTransPointTask). Balances live in VendorServer.points.
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PointRoutes {
	/** Usage reports: user#engine#engine setting#from#to#chars#ms#type, split. */
	public static final List<String[]> usage = Collections.synchronizedList(new ArrayList<String[]>());
	private static final Set<String> orders = ConcurrentHashMap.newKeySet();

	static void register() {
		usage.clear();
		orders.clear();
		VendorServer.add("/registTranslatePoint.php", PointRoutes::purchase);
		VendorServer.add("/registUseTranslate.php", PointRoutes::use);
		VendorServer.add("/registFailOrderData.php", r -> r.text("OK")); // kept in VendorServer.record
		VendorServer.add("/getTranslatePoint.php", r -> r.text(String.valueOf(VendorServer.points(fields(r)[0]))));
	}

	/** The products on sale (InAppV3BillingActivity.SKU_PRODUCT_ID): trans_10 gives 10,000 points... */
	static int productPoints(String sku) {
		switch (sku) {
			case "trans_10": return 10000;
			case "trans_21": return 21000;
			case "trans_33": return 33000;
			case "trans_46": return 46000;
			case "trans_60": return 60000;
			default: return 0;
		}
	}

	/** user#add#price#points#sku#purchaseToken#orderId */
	private static void purchase(VendorServer.Req r) throws Exception {
		String[] f = fields(r);
		int points = f.length == 7 ? productPoints(f[4]) : 0;
		if (points == 0 || !"add".equals(f[1]) || !String.valueOf(points).equals(f[3]) || f[5].isEmpty() || f[6].isEmpty() || !orders.add(f[6])) {
			r.reply(400, "text/plain", "rejected".getBytes(StandardCharsets.UTF_8));
			return;
		}
		VendorServer.points.merge(f[0], points, Integer::sum);
		r.text("OK");
	}

	/** user#engine#engine setting#from#to#chars#ms#type */
	private static void use(VendorServer.Req r) throws Exception {
		String[] f = fields(r);
		int chars = f.length == 8 ? Integer.parseInt(f[5]) : -1;
		if (chars < 0) {
			r.reply(400, "text/plain", "rejected".getBytes(StandardCharsets.UTF_8));
			return;
		}
		VendorServer.points.put(f[0], Math.max(0, VendorServer.points(f[0]) - chars));
		usage.add(f);
		r.text("OK");
	}

	/** The decrypted enc is the Base64 of the '#'-joined fields. */
	static String[] fields(VendorServer.Req r) {
		String dec = r.arg("dec") == null ? "" : r.arg("dec").replace('-', '+').replace('_', '/');
		return new String(Base64.getMimeDecoder().decode(dec.replaceAll("[^A-Za-z0-9+/=]", "")), StandardCharsets.UTF_8).split("#", -1);
	}
}
