/*
 * Shows a small dialog with three actions on text selected in the reader: copy it to the
 * clipboard, look it up in a dictionary dialog, or pass it to a listener that shows a notes popup.
 * Callers build it with createDialog, wire the buttons with bindAction and supply the text with
 * setSelectedText. Each button runs its action and then dismisses the dialog.
 */
package com.radaee.reader;

import android.app.Dialog;
import android.content.Context;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.midero.uclass.R;

/**
 * PDFReaderAct界面选择文字时的对话框
 *
 */
public class SelectTextDialog extends Dialog implements android.view.View.OnClickListener
{
    private String selectedText;
    private Context mContext;
    /**
     * bindAction reads its buttons from this static instance, which each createDialog call
     * replaces.
     */
    private static SelectTextDialog selectedDialog = null; //只实例化一次
    private static Button mCopy, mDictionary, mAddNotes;
    
    private DicDialog mDicDialog;
    
    /**
     * HandlerSeletedTextListener
     * 显示把所选文字发送到笔记中的弹出按钮
     *
     */
    public interface HandlerSeletedTextListener{
    	public void showNotesPopWindow(String string);
    }
    
    private HandlerSeletedTextListener listener;
    
    public void setListener(HandlerSeletedTextListener listener)
	{
		this.listener = listener;
	}
    
    /**
     * The dictionary dialog is built and bound once per instance and reused by every dictionary
     * click.
     */
    private SelectTextDialog(Context context, int style)
    {
        super(context, style);
        mContext = context;
        mDicDialog = DicDialog.createDicDialog(mContext);
        mDicDialog.bindAction();
    }
    
    public static SelectTextDialog createDialog(Context context){
    	selectedDialog = new SelectTextDialog(context, R.style.SelectedTextDialog);
    	selectedDialog.setContentView(R.layout.selected_text_dialog);
    	return selectedDialog;
    }

    public void bindAction(){
    	if(selectedDialog != null){
    		mCopy = (Button) selectedDialog.findViewById(R.id.copy_selected); 
        	mDictionary = (Button) selectedDialog.findViewById(R.id.dictionary);
        	mAddNotes = (Button) selectedDialog.findViewById(R.id.add_to_notes);
        	mCopy.setOnClickListener(this);
        	mDictionary.setOnClickListener(this);
        	mAddNotes.setOnClickListener(this);
    	}
    }
    
    public void setSelectedText(String selectedStr){
		this.selectedText = selectedStr;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.copy_selected:
			copyString();
			break;
		case R.id.dictionary:
			mDicDialog.show(selectedText);
			break;
		case R.id.add_to_notes:
			if(listener != null)
				listener.showNotesPopWindow(selectedText);
			break;
		default:
			break;
		}
		// Runs after every click, including ids not matched above.
		dismiss();
	}
    /**
     * 将选中的文字复制到剪切板上
     */
    private void copyString(){
    	// Uses android.text.ClipboardManager, whose setText stores plain text; the toast shows the
    	// prefix string followed by the copied text.
    	ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
		String msg = mContext.getString(R.string.already_copy) + selectedText;
		Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
		cmb.setText(selectedText);
    }
}
