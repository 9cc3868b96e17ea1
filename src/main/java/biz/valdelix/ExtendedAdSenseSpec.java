/*
 * Extends the AdSense ad specification with an optional user country and city, which are appended
 * as extra request parameters. The setters return the same instance, so they can be chained after
 * the base class's builder calls.
 */
package biz.valdelix;

import android.content.Context;

import com.google.ads.AdSenseSpec;
import com.google.ads.AdSpec;

import java.util.ArrayList;
import java.util.List;

public class ExtendedAdSenseSpec extends AdSenseSpec {

    private String mUserCountry;
    private String mUserCity;

    public ExtendedAdSenseSpec(String publisherId) {
        super(publisherId);
    }

    public String getUserCountry() {
        return mUserCountry;
    }

    public String getUserCity() {
        return mUserCity;
    }

    public ExtendedAdSenseSpec setUserCountry(String country) {
        mUserCountry = country;
        return this;
    }

    public ExtendedAdSenseSpec setUserCity(String city) {
        mUserCity = city;
        return this;
    }

    // Adds the geolocation parameters ("gl" = country, "gcs" = city) when they are set.
    @Override
    public List<AdSpec.Parameter> generateParameters(Context context) {
        // Copies the base parameters into a new list, so adding the geo entries does not change
        // the list the superclass returned.
        List<AdSpec.Parameter> list = new ArrayList<AdSpec.Parameter>(super.generateParameters(context));
        if (mUserCountry != null) {
            list.add(new AdSpec.Parameter("gl", mUserCountry));
        }
        if (mUserCity != null) {
            list.add(new AdSpec.Parameter("gcs", mUserCity));
        }
        return list;
    }
}
