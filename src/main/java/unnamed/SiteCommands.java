/*
 * Implements MCP tool handlers that answer with JSON strings built by JsonResponses. They list
 * profiles from a loaded config and list, read and update the site bookmarks held by AppContext.
 * The site handlers call TransferRunner.enableHeadlessMode before reading AppContext, and all site
 * output goes through siteJson, so every site tool reports the same fields. A missing or unknown
 * site id and a bad port come back as error responses, not exceptions. updateSite is the only
 * handler that writes, and it saves through BookmarksManager.
 */
package unnamed;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Map;

/**
 * The MCP tools that read and edit bookmarks and deploy profiles. Passwords are never returned.
 */
public final class SiteCommands {
	/**
	 * Holds only static methods, so no instances are made.
	 */
	private SiteCommands() {
	}

	/** The folder a deployment goes to: the site's remote path, "/" when it has none. */
	public static String remoteRootOf(CacheMeta site) {
		String path = site.getRemotePath();
		// A blank or whitespace-only path becomes "/", and any other path is trimmed: "  /var/www
		// " gives "/var/www".
		return path == null || path.trim().length() == 0 ? "/" : path.trim();
	}

	public static String listProfiles(ConfigLoader.LoadedConfig config) throws IOException {
		ArrayNode profiles = JsonResponses.getMapper().createArrayNode();
		// Adds one object per profile, in the map's iteration order; description is left out when
		// null, and blocklist_globs is always an array, empty when there are no globs.
		for (Index.Entry entry : config.profiles.entries.values()) {
			ObjectNode node = profiles.addObject();
			node.put("name", entry.name);
			if (entry.description != null) {
				node.put("description", entry.description);
			}
			node.put("site_id", entry.siteId);
			ArrayNode globs = node.putArray("blocklist_globs");
			for (String glob : entry.blocklistGlobs) {
				globs.add(glob);
			}
		}
		ObjectNode data = JsonResponses.getMapper().createObjectNode();
		data.set("profiles", profiles);
		return JsonResponses.okResponse("commander_list_profiles", data);
	}

	public static String listSites(TransferRunner runner) throws BootstrapFailure, IOException {
		// Called before AppContext is read, here and in the other site tools.
		TransferRunner.enableHeadlessMode();
		ArrayNode sites = JsonResponses.getMapper().createArrayNode();
		for (CacheMeta site : AppContext.getInstance().sites.values()) {
			sites.add(siteJson(site));
		}
		ObjectNode data = JsonResponses.getMapper().createObjectNode();
		data.set("sites", sites);
		return JsonResponses.okResponse("commander_list_sites", data);
	}

	public static String getSite(TransferRunner runner, String siteId) throws BootstrapFailure, IOException {
		String tool = "commander_get_site";
		// A missing id is reported with the same site_not_found code as an unknown one.
		if (siteId == null) {
			return JsonResponses.errorResponse(tool, "site_not_found", "site_id is required");
		}
		TransferRunner.enableHeadlessMode();
		CacheMeta site = AppContext.getInstance().sites.get(siteId);
		if (site == null) {
			return JsonResponses.errorResponse(tool, "site_not_found", "No bookmark with site_id: " + siteId);
		}
		return JsonResponses.okResponse(tool, siteJson(site));
	}

	/** Changes the non-secret fields given (remote_root, host, port, username) and saves the bookmarks. */
	public static String updateSite(TransferRunner runner, Map<String, Object> args) throws BootstrapFailure, IOException {
		String tool = "commander_update_site";
		String siteId = CommanderHandler.stringParam(args, "site_id");
		if (siteId == null) {
			return JsonResponses.errorResponse(tool, "site_not_found", "site_id is required");
		}
		TransferRunner.enableHeadlessMode();
		CacheMeta site = AppContext.getInstance().sites.get(siteId);
		if (site == null) {
			return JsonResponses.errorResponse(tool, "site_not_found", "No bookmark with site_id: " + siteId);
		}
		// Each field changes only when its parameter is present, so one update may touch any
		// subset of them; this tool has no way to set a password.
		String remoteRoot = CommanderHandler.stringParam(args, "remote_root");
		if (remoteRoot != null) {
			site.setRemotePath(remoteRoot);
		}
		String host = CommanderHandler.stringParam(args, "host");
		if (host != null) {
			site.host = host;
		}
		String port = CommanderHandler.stringParam(args, "port");
		if (port != null) {
			try {
				// Example: " 2222 " is trimmed and parsed to 2222, while "22a" returns
				// config_invalid before the save below is reached.
				site.setPort(Integer.parseInt(port.trim()));
			} catch (NumberFormatException e) {
				return JsonResponses.errorResponse(tool, "config_invalid", "port must be an integer: " + port);
			}
		}
		String username = CommanderHandler.stringParam(args, "username");
		if (username != null) {
			site.setUsername(username);
		}
		// The save runs only after every given field was accepted, and the response shows the
		// bookmark as saved.
		BookmarksManager.getInstance().updateSite(site);
		return JsonResponses.okResponse(tool, siteJson(site));
	}

	private static ObjectNode siteJson(CacheMeta site) {
		ObjectNode node = JsonResponses.getMapper().createObjectNode();
		node.put("site_id", site.getId());
		// The protocol code is turned into its name, and remote_root goes through remoteRootOf, so
		// a blank path shows as "/".
		node.put("protocol", Protocols.toName(site.protocol));
		node.put("host", site.getHost());
		node.put("port", site.getPort());
		node.put("username", site.getUsername());
		node.put("remote_root", remoteRootOf(site));
		node.put("url", site.toUrl(false, false));
		return node;
	}
}
