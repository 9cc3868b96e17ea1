/*
 * Checks that ExtendedAdSenseSpec puts the user's country and city after the parameters
 * AdSenseSpec generates, as gl and gcs, and leaves out whichever is unset.
 */
package biz.valdelix;

import static org.junit.Assert.assertEquals;

import com.google.ads.AdSenseSpec;
import com.google.ads.AdSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ExtendedAdSenseSpecTest {

    /**
     * Joins parameters as name=value pairs with spaces, so a whole list compares as one string.
     */
    private static String names(List<AdSpec.Parameter> list) {
        return list.stream().map(p -> p.getName() + "=" + p.getValue()).collect(Collectors.joining(" "));
    }

    @Test
    public void countryAndCityTravelWhenSet() {
        // The chained setters do not return the extended type, so the cast brings it back.
        ExtendedAdSenseSpec spec = (ExtendedAdSenseSpec) new ExtendedAdSenseSpec("pub").setKeywords("kw")
                .setAdType(AdSenseSpec.AdType.TEXT_IMAGE);
        String plain = names(spec.generateParameters(RuntimeEnvironment.getApplication()));
        assertEquals("client=pub keywords=kw adtype=TEXT_IMAGE", plain);

        spec.setUserCountry("NZ").setUserCity("New+Plymouth");
        List<AdSpec.Parameter> list = spec.generateParameters(RuntimeEnvironment.getApplication());
        assertEquals(plain + " gl=NZ gcs=New+Plymouth", names(list));
        // the extra parameters go on a copy: what AdSenseSpec gives stays as it was
        assertEquals(plain, names(list.subList(0, list.size() - 2)));
        // Clearing only the city keeps gl, so each extra parameter is added on its own.
        spec.setUserCity(null);
        assertEquals(plain + " gl=NZ", names(spec.generateParameters(RuntimeEnvironment.getApplication())));
    }
}
