// Stand-in for the app store's purchase flow (a billing service, not rebuilt): it shows nothing and
// answers unpaid (RESULT_CANCELED), as the store does when the purchase is not made.
package billing;

import android.app.Activity;
import android.os.Bundle;

public class PurchaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
