package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selneria.jetaudioplut.R;

public class PrivacyPolicyDialog extends BaseDialog {
	public PrivacyPolicyDialog(Context context) {
		super(context, ThemeHelper.getDialogTheme(context));
		applyWindowFeature(1);
		this.setContentView(R.layout.about);
		TextView l = (TextView) findViewById(R.id.program_title);
		l.setText(R.string.privacy_policy_title);
		// version number
		l = (TextView) findViewById(R.id.program_version);
		// GONE rather than INVISIBLE, so the hidden views take no space in the layout.
		l.setVisibility(View.GONE);
		// copyright string
		l = (TextView) findViewById(R.id.program_copyright);
		l.setVisibility(View.GONE);
		// close button
		final Button closebutton = (Button) findViewById(R.id.btn_close);
		closebutton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// extra info
		l = (TextView) findViewById(R.id.extra_info);
		l.setText(R.string.about_dialog_privacy_info);
		setTitle(R.string.privacy_policy_title);
	}
}
