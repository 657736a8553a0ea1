/*
 * Shows a full-screen barcode for a typed value, with the digits printed underneath in groups.
 * createIntent puts the type and value into extras. onCreate reads them back from the saved state
 * or from the intent, closes the screen when either one is empty, and passes the format to
 * BarcodeView. onSaveInstanceState writes both values back under the same keys, so they survive a
 * recreate.
 */
package com.melvetra.pushcard.barcode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.TextView;

import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.TypedValue;
import com.melvetra.pushcard.utils.BarcodeFormats;
import com.melvetra.pushcard.view.BarcodeView;

public class BarcodeActivity extends AppCompatActivity {
    private String type;
    private String value;

    /**
     * The "TYPE" and "VALUE" keys must match the ones read in onCreate and onSaveInstanceState.
     */
    public static Intent createIntent(Context context, TypedValue typedValue) {
        Intent intent = new Intent(context, BarcodeActivity.class);
        intent.putExtra("TYPE", typedValue.getType());
        intent.putExtra("VALUE", typedValue.getValue());
        return intent;
    }

    // Splits the code into space-separated groups at the format's boundaries
    private String formatCode(String code, String format) {
        // The array holds cut positions in the string, not lengths. For ITF {1,4,10,16} and the
        // 14-digit "12345678901234", the result is "1 234 567890 1234".
        int[] groups = this.getGroupSizes(format);
        StringBuilder stringBuilder = new StringBuilder();
        if (groups != null) {
            int start = 0;
            for (int i = 0; i < groups.length; ++i) {
                // A cut at or past the end of the code is skipped, so a short code gets fewer
                // groups: EAN_8 "12345678" gives "1234 5678".
                if (code.length() > groups[i]) {
                    stringBuilder.append(code.substring(start, groups[i]));
                    stringBuilder.append(" ");
                    start = groups[i];
                }
                // The tail after the last cut is appended only once, on the final iteration.
                if (i != groups.length - 1) continue;
                stringBuilder.append(code.substring(start));
            }
        }
        if (!TextUtils.isEmpty(stringBuilder)) {
            return stringBuilder.toString();
        }
        return code;
    }

    /**
     * Formats not listed here return null, and formatCode then shows the code unchanged.
     */
    private int[] getGroupSizes(String format) {
        switch (BarcodeFormats.getFormat(format)) {
            case UPC_E: {
                return new int[]{1, 8};
            }
            case EAN_8: {
                return new int[]{4};
            }
            case EAN_13: {
                return new int[]{1, 8};
            }
            case ITF: {
                return new int[]{1, 4, 10, 16};
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_barcode);
        // Saved state takes priority over the launching intent, so a recreated screen keeps the
        // values written in onSaveInstanceState.
        if (bundle != null) {
            this.type = bundle.getString("TYPE");
            this.value = bundle.getString("VALUE");
        } else {
            this.type = this.getIntent().getStringExtra("TYPE");
            this.value = this.getIntent().getStringExtra("VALUE");
        }
        // Both values are needed to draw the barcode, so the screen closes without rendering when
        // either one is missing.
        if (TextUtils.isEmpty(this.value) || TextUtils.isEmpty(this.type)) {
            this.finish();
            return;
        }
        BarcodeView barcodeView = (BarcodeView) this.findViewById(R.id.barCode);
        TextView textView = (TextView) this.findViewById(R.id.code);
        barcodeView.setBarcodeFormat(BarcodeFormats.getFormat(this.type));
        textView.setText(this.formatCode(this.value, this.type));
        barcodeView.generateBarcode(this.value);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        bundle.putString("TYPE", this.type);
        bundle.putString("VALUE", this.value);
        super.onSaveInstanceState(bundle);
    }
}
