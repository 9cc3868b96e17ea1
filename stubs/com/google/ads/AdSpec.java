// Stand-in for the AdSense SDK's AdSpec, which no package registry serves: just what the
// project calls. An ad request is described by its list of name/value parameters.
package com.google.ads;

import android.content.Context;

import java.util.List;

public interface AdSpec {

    List<Parameter> generateParameters(Context context);

    class Parameter {
        private final String name;
        private final String value;

        public Parameter(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
