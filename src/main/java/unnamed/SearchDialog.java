package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import com.selneria.jetaudioplut.R;

/**
 * "Find in list": asks for a text and hands it to the listener, which looks for the next row
 * that contains it. The last text is offered again, so repeating the dialog finds the next match.
 */
public class SearchDialog extends AlertDialog {

    public interface OnSearchListener {
        void onSearch(String text);
    }

    public static String lastText = "";

    public SearchDialog(Context context, final OnSearchListener listener) {
        super(context);
        final EditText edit = new EditText(context);
        edit.setSingleLine(true);
        edit.setText(lastText);
        edit.selectAll();
        setTitle(R.string.find);
        setView(edit);
        setButton(BUTTON_POSITIVE, context.getString(R.string.find), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                lastText = edit.getText().toString().trim();
                if (!TextUtils.isEmpty(lastText)) {
                    listener.onSearch(lastText);
                }
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (DialogInterface.OnClickListener) null);
    }
}
