// Stands in for the vendor backend's notice board (part of VendorServer): boardJSON_trans.php pages the
// notices of stubs/data/board/<idx>.json (newest first, PAGE rows after the row number `no`, moredata = rows
// still to come); updateViewCount_trans.php counts reads under "view:<idx>:<no>" and answers the count.
package stubs.server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class BoardPaths {
	static final int PAGE = 5;

	static void register() {
		VendorServer.add("/boardJSON_trans.php", r -> {
			String idx = r.arg("idx");
			File f = new File(VendorServer.DATA, "board/" + idx + ".json");
			if (idx == null || !idx.matches("[A-Za-z0-9_]+") || !f.isFile() || r.q.get("dec") == null) {
				r.reply(404, "text/plain", "no board".getBytes());
				return;
			}
			int after = r.intArg("no", 0);
			JSONArray all = new JSONArray(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (int i = 0; i < all.length(); i++)
				if (after <= 0 || all.getJSONObject(i).getInt("no") < after)
					rows.add(all.getJSONObject(i));
			rows.sort((a, b) -> b.optInt("no") - a.optInt("no"));
			int n = Math.min(PAGE, rows.size());
			JSONArray page = new JSONArray();
			for (JSONObject row : rows.subList(0, n)) {
				row.put("moredata", rows.size() - n);
				row.put("hit", VendorServer.count("view:" + idx + ":" + row.getInt("no")));
				page.put(row);
			}
			r.json(new JSONObject().put("List", page).toString());
		});
		VendorServer.add("/updateViewCount_trans.php", r -> {
			if (r.arg("idx") == null || r.q.get("dec") == null) {
				r.reply(400, "text/plain", "bad request".getBytes());
				return;
			}
			String key = "view:" + r.arg("idx") + ":" + r.intArg("no", 0);
			VendorServer.countUp(key);
			r.text(String.valueOf(VendorServer.count(key)));
		});
	}
}
