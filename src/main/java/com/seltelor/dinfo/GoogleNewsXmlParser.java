/*
 * Builds news rows while the SAX parser walks an RSS document. The first title outside any item
 * becomes the feed name. Each item's known children overwrite the defaults seeded when the item
 * opens. Set idx before parsing, because it is copied into each item as the item opens. newsItems
 * keeps growing across documents, since startDocument does not clear it.
 */
package com.seltelor.dinfo;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * SAX handler for a Google News section's RSS. Each item becomes a news row with the same keys
 * that NewsInfo.parseJsonResponse writes (news_list takes its columns from the first row stored):
 * the title ("Headline - Source", split later by NewsInfo.formatItems), the link, an empty author,
 * the pubDate, the description as content and as plain text, the channel title as feed, and idx.
 */
public class GoogleNewsXmlParser extends DefaultHandler {
	public String idx = "";
	public ArrayList<HashMap<String, String>> newsItems = new ArrayList<HashMap<String, String>>();

	private String m_Feed = "";
	private HashMap<String, String> m_Item;
	private final StringBuilder m_Text = new StringBuilder();

	@Override
	public void startDocument() {
		m_Feed = "";
		m_Item = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// The buffer is cleared at every start and end tag, so the text read at an end tag is only
		// what came after the last tag.
		m_Text.setLength(0);
		if (name(localName, qName).equals("item")) {
			m_Item = new HashMap<String, String>();
			m_Item.put(NewsInfo.NewsListItemNames.TITLE, "");
			m_Item.put(NewsInfo.NewsListItemNames.LINK, "");
			m_Item.put(NewsInfo.NewsListItemNames.AUTHOR, "");
			m_Item.put(NewsInfo.NewsListItemNames.PUBLISHEDDATE, "");
			m_Item.put(NewsInfo.NewsListItemNames.CONTENTSNIPPET, "");
			m_Item.put(NewsInfo.NewsListItemNames.CONTENT, "");
			// The feed name is copied when the item opens, so any item before the channel's title
			// gets an empty feed.
			m_Item.put(NewsInfo.NewsListItemNames.FEED, m_Feed);
			m_Item.put("idx", idx);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		m_Text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = name(localName, qName);
		String text = m_Text.toString().trim();
		if (m_Item == null) {
			// Only the first such title is kept; later titles outside items do not replace it.
			if (name.equals("title") && m_Feed.equals(""))
				m_Feed = text;
		} else if (name.equals("item")) {
			newsItems.add(m_Item);
			m_Item = null;
		} else if (name.equals("title")) {
			m_Item.put(NewsInfo.NewsListItemNames.TITLE, text);
		} else if (name.equals("link")) {
			m_Item.put(NewsInfo.NewsListItemNames.LINK, text);
		} else if (name.equals("pubDate")) {
			m_Item.put(NewsInfo.NewsListItemNames.PUBLISHEDDATE, text);
		} else if (name.equals("description")) {
			m_Item.put(NewsInfo.NewsListItemNames.CONTENT, text);
			// The snippet drops tags and collapses whitespace: "<b>Hi</b> there" becomes "Hi
			// there".
			m_Item.put(NewsInfo.NewsListItemNames.CONTENTSNIPPET, text.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
		}
		m_Text.setLength(0);
	}

	private static String name(String localName, String qName) {
		// A parser that is not namespace aware leaves localName empty, so the qualified name is
		// used instead.
		return localName == null || localName.equals("") ? qName : localName;
	}
}
