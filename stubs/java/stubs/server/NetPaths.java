// Stands in for the vendor backend's file paths (part of VendorServer): the encrypted-image upload
// makeEncData.php, the share image uploader under share_url, and a JSON list for GetJSONValueFromServer.
// Uploads go under VendorServer.uploads and are served back by path; tutorial images and terms come from stubs/data.
package stubs.server;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

class NetPaths {
	static void register() {
		// enc (no=0) = "<base64 email with / as _>|<file name>", file part "userfile"
		VendorServer.add("/makeEncData.php", r -> {
			String[] dec = r.q.get("dec") == null ? new String[0] : r.q.get("dec").split("\\|");
			byte[] file = r.parts.get("userfile");
			if (dec.length != 2 || file == null || dec[0].isEmpty() || dec[1].contains("/") || dec[0].contains("..")) {
				r.text("FAIL:bad request");
				return;
			}
			String path = "encdata/users/" + dec[0] + "/" + dec[1];
			save(path, file);
			r.text("SUCCESS:" + path);
		});
		// UploadImage: share_url + "/" + image_uploader, fields userid and fname (file); kept for shareImage_url/<userid>/<name>
		VendorServer.add("/share/uploadImage.php", r -> {
			String user = r.arg("userid");
			byte[] file = r.parts.get("fname");
			String name = r.fileNames.get("fname");
			if (user == null || file == null || name == null || (user + name).contains("..") || (user + name).contains("/")) {
				r.reply(400, "text/plain", "bad request".getBytes());
				return;
			}
			save("shareImage/" + user + "/" + name, file);
			r.text("OK:" + name);
		});
		// JSON as GetJSONValueFromServer reads it: {"List":[{field:value,...}]}, one row with the query fields
		VendorServer.add("/listJSON.php", r -> {
			JSONObject row = new JSONObject();
			for (String k : r.q.keySet())
				row.put(k, r.q.get(k));
			r.json(new JSONObject().put("List", new JSONArray().put(row)).toString());
		});
	}

	private static void save(String path, byte[] data) throws Exception {
		File f = new File(VendorServer.uploads, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}
}
