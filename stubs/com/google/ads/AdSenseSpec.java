// Stand-in for the AdSense SDK's AdSenseSpec, which no package registry serves: the setters the
// games chain, each value kept and handed back as a request parameter. No request is ever sent.
package com.google.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AdSenseSpec implements AdSpec {

    public enum AdType { TEXT_IMAGE }

    public enum ExpandDirection { TOP, BOTTOM }

    private final String publisherId;
    private String companyName;
    private String appName;
    private String keywords;
    private String channel;
    private AdType adType;
    private boolean adTestEnabled;
    private ExpandDirection expandDirection;

    public AdSenseSpec(String publisherId) {
        this.publisherId = publisherId;
    }

    public AdSenseSpec setCompanyName(String companyName) {
        this.companyName = companyName;
        return this;
    }

    public AdSenseSpec setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public AdSenseSpec setKeywords(String keywords) {
        this.keywords = keywords;
        return this;
    }

    public AdSenseSpec setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public AdSenseSpec setAdType(AdType adType) {
        this.adType = adType;
        return this;
    }

    public AdSenseSpec setAdTestEnabled(boolean adTestEnabled) {
        this.adTestEnabled = adTestEnabled;
        return this;
    }

    public AdSenseSpec setExpandDirection(ExpandDirection expandDirection) {
        this.expandDirection = expandDirection;
        return this;
    }

    /** A new list on every call, one parameter for each value that is set. */
    @Override
    public List<Parameter> generateParameters(Context context) {
        List<Parameter> list = new ArrayList<Parameter>();
        add(list, "client", publisherId);
        add(list, "company", companyName);
        add(list, "app", appName);
        add(list, "keywords", keywords);
        add(list, "channel", channel);
        add(list, "adtype", adType == null ? null : adType.name());
        add(list, "adtest", adTestEnabled ? "on" : null);
        add(list, "expand", expandDirection == null ? null : expandDirection.name());
        return list;
    }

    private static void add(List<Parameter> list, String name, String value) {
        if (value != null) {
            list.add(new Parameter(name, value));
        }
    }
}
