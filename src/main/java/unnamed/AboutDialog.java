package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.selneria.jetaudioplut.R;

/**
 * The program's name, version and copyright with a text under them; the legal and thanks-to
 * dialogs show their texts in the same layout without the program lines.
 */
public class AboutDialog extends BaseDialog {

    public AboutDialog(Activity activity) {
        this(activity, R.string.about_title, R.string.about_dialog_info, true);
    }

    protected AboutDialog(Context context, int titleId, int infoId, boolean showProgram) {
        super(context, 0);
        applyWindowFeature(1);
        setContentView(R.layout.about);
        TextView title = (TextView) findViewById(R.id.program_title);
        TextView version = (TextView) findViewById(R.id.program_version);
        TextView copyright = (TextView) findViewById(R.id.program_copyright);
        if (showProgram) {
            title.setText(R.string.app_name);
            version.setText(getVersionName(context));
            copyright.setText(R.string.about_copyright);
        } else {
            title.setText(titleId);
            version.setVisibility(View.GONE);
            copyright.setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.extra_info)).setText(infoId);
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // In program mode the layout's title shows the app name, while the window title still
        // comes from titleId.
        setTitle(titleId);
    }

    private static String getVersionName(Context context) {
        try {
            // The version name is read from the package manager; if the package lookup fails, the
            // version line is left empty.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
