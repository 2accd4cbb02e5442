package hk.org.brareto.onthego.model;

import java.util.ArrayList;

/**
 * This has no SerializedName, so it binds under "keywordList" when deserialised.
 */
public class PodcastTopKeywordJson {
    public ArrayList<String> keywordList;
}
