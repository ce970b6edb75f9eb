/*
 * Maps an environment name, compared case-insensitively, to a base API URL: only PRODUCTION
 * selects the production URL, while LOCAL, SANDBOX and any other name fall back to the stage URL.
 */
package fit.cure.android.amazonpay;

public class AmazonPayEnvironment {

    private static String STAGE_URL = "https://stage.app.example/api/";
    private static String PROD_URL = "https://www.app.example/api/";
    public static String getCurefitAPIEndpoint(String curefitEnvironment) {
        if(curefitEnvironment.equalsIgnoreCase("LOCAL")) {
            return STAGE_URL;
        } else if(curefitEnvironment.equalsIgnoreCase("SANDBOX")) {
            return STAGE_URL;
        } else if(curefitEnvironment.equalsIgnoreCase("PRODUCTION")) {
            return PROD_URL;
        } else {
            return STAGE_URL;
        }
    }

}
