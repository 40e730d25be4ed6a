// Stand-in for the feed services DInfo calls (part of StandInServer): it holds the RSS feeds of its
// data folder, each known by its atom:link rel="self" address, and answers the feed-load service
// (a feed turned into JSON), the feed-find service (its feeds whose title or description holds all
// the words) and the feeds themselves (a Google News section is asked for with &hl=..&ned=..).
package com.seltelor.dinfo.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class FeedService {
	private final Map<String, String> rss = new LinkedHashMap<String, String>();
	private final Map<String, Element> channels = new LinkedHashMap<String, Element>();

	FeedService(File dir) throws Exception {
		File[] files = dir.listFiles();
		java.util.Arrays.sort(files);
		for (File f : files) {
			String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().parse(f);
			Element channel = (Element) doc.getElementsByTagName("channel").item(0);
			String self = ((Element) doc.getElementsByTagNameNS("http://www.w3.org/2005/Atom", "link").item(0)).getAttribute("href");
			rss.put(self, text);
			channels.put(self, channel);
		}
	}

	/** Content type and body, or null when nothing here answers the request. */
	String[] answer(String url, String path, Map<String, String> query) throws java.io.IOException {
		try {
			if (path.equals("/ajax/services/feed/load"))
				return new String[] {"application/json", load(query.get("q"), Integer.parseInt(query.get("num"))).toString()};
			if (path.equals("/ajax/services/feed/find"))
				return new String[] {"application/json", find(query.get("q")).toString()};
		} catch (JSONException e) {
			throw new java.io.IOException(e);
		}
		String feed = rss.get(url.replaceAll("&hl=[^&]*&ned=[^&]*$", ""));
		return feed == null ? null : new String[] {"application/rss+xml", feed};
	}

	private JSONObject load(String feedUrl, int count) throws JSONException {
		Element channel = channels.get(feedUrl);
		if (channel == null)
			return new JSONObject().put("responseStatus", 400).put("responseDetails", "Feed could not be loaded.")
					.put("responseData", JSONObject.NULL);
		JSONArray entries = new JSONArray();
		NodeList items = channel.getElementsByTagName("item");
		for (int i = 0; i < Math.min(count, items.getLength()); i++) {
			Element item = (Element) items.item(i);
			String content = text(item, "description");
			entries.put(new JSONObject().put("title", text(item, "title")).put("link", text(item, "link"))
					.put("author", text(item, "author")).put("publishedDate", text(item, "pubDate"))
					.put("contentSnippet", snippet(content)).put("content", content));
		}
		JSONObject feed = new JSONObject().put("feedUrl", feedUrl).put("title", text(channel, "title"))
				.put("link", text(channel, "link")).put("entries", entries);
		return new JSONObject().put("responseStatus", 200).put("responseData", new JSONObject().put("feed", feed));
	}

	private JSONObject find(String words) throws JSONException {
		JSONArray entries = new JSONArray();
		for (Map.Entry<String, Element> e : channels.entrySet()) {
			String about = (text(e.getValue(), "title") + " " + text(e.getValue(), "description")).toLowerCase(Locale.US);
			boolean all = true;
			for (String word : words.toLowerCase(Locale.US).split("\\s+"))
				all &= about.contains(word);
			if (all)
				entries.put(new JSONObject().put("url", e.getKey()).put("title", text(e.getValue(), "title"))
						.put("link", text(e.getValue(), "link")).put("contentSnippet", snippet(text(e.getValue(), "description"))));
		}
		return new JSONObject().put("responseStatus", 200)
				.put("responseData", new JSONObject().put("query", words).put("entries", entries));
	}

	/** Text of the first child element of that name, or "". */
	private static String text(Element parent, String name) {
		for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ((Element) n).getTagName().equals(name))
				return n.getTextContent().trim();
		return "";
	}

	private static String snippet(String html) {
		String plain = html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
		return plain.length() > 120 ? plain.substring(0, 120) + "…" : plain;
	}
}
