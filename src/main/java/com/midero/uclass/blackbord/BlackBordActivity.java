/*
 * Reads a blackboard file whose path arrives in the "blackBordPath" intent extra, parses it into
 * pages and shows one page at a time in a BlackBordView, with previous and next buttons and a
 * title holding the page name. onCreate first binds the buttons, then parses, and hands the list
 * to the view only when at least one page exists. The current page index lives in the static
 * BlackBordView.currentPage, which this activity resets to 0 and reads after each page move to
 * update the title.
 */
package com.midero.uclass.blackbord;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.midero.uclass.R;
import com.midero.uclass.shareatt.AttXmlUtils;
import com.midero.uclass.util.LocalFileUtils;
import com.midero.uclass.util.UclassUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * @ClassName: BlackBordActivity
 * @Description:将黑板xml中的内容绘制到view
 */
public class BlackBordActivity extends Activity implements View.OnClickListener {
    private BlackBordView blackBordView;
    private List<BlackBordPage> blackPageList;
    private Button preBtn;
    private Button nextBtn;
    private TextView title;
    private ImageButton mBackBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.black_bord);
        initView();
        // This must run before initBlackBordView, which reads blackPageList.get(0) for the title.
        initBlackBordPageList();
        // A board that does not parse, or has no page, is not shown.
        if (blackPageList == null || blackPageList.isEmpty()) {
            UclassUtils.showToastMsgShort(this, "文件打开失败！");
            finish();
            return;
        }
        initBlackBordView();
    }

    private void initView() {
        title = (TextView) findViewById(R.id.title);
        mBackBtn = (ImageButton) findViewById(R.id.att_back_btn);
        mBackBtn.setOnClickListener(this);
        preBtn = (Button) findViewById(R.id.prePage);
        preBtn.setOnClickListener(this);
        nextBtn = (Button) findViewById(R.id.nextPage);
        nextBtn.setOnClickListener(this);
    }

    private void initBlackBordView() {
        blackBordView = (BlackBordView) findViewById(R.id.black_bord);
        // currentPage is static, so it keeps the value left by an earlier board; resetting it
        // here, before setPageList triggers a redraw, opens the board on its first page.
        BlackBordView.currentPage = 0;
        title.setText(blackPageList.get(BlackBordView.currentPage)
                .getBlackPageName());
        blackBordView.setPageList(blackPageList);
    }

    /**
     * Opens the located XML file and parses it with AttXmlUtils.parserBlackBord; on a parse or IO
     * exception the trace is printed and blackPageList keeps its previous value, null on first
     * creation, which onCreate treats as failure.
     */
    private void initBlackBordPageList() {
        String blackBordXmlPath = getBlackBordXmlPath();

        AttXmlUtils xmlParserUtils = new AttXmlUtils();
        FileInputStream fis = xmlParserUtils.createInputStream(blackBordXmlPath);
        try {
            blackPageList = xmlParserUtils.parserBlackBord(fis);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @Title: getBlackBordXmlPath
     * @Description: 获取黑板xml路径
     * @return String
     */
    private String getBlackBordXmlPath() {
        // Strips the extension to get a directory path, e.g. "/x/board.zip" becomes "/x/board",
        // then returns the first ".xml" entry in the listed order; if none is found the stripped
        // path itself is returned.
        String blackBordXmlPath = getIntent().getStringExtra("blackBordPath");
        blackBordXmlPath = blackBordXmlPath.substring(0,
                blackBordXmlPath.lastIndexOf('.'));

        File[] files = LocalFileUtils.getFileList(blackBordXmlPath);

        for (int i = 0; i < files.length; i++) {
            if (files[i].getName().endsWith(".xml")) {
                blackBordXmlPath = files[i].getAbsolutePath();
                break;
            }
        }
        return blackBordXmlPath;
    }

    /**
     * @Title: prePage
     * @Description: 黑板点击上一页
     * @return void
     */
    private void prePage() {
        // The view stops at page 0, so the title is reread from whatever index the view now holds.
        blackBordView.prePage();
        title.setText(blackPageList.get(BlackBordView.currentPage)
                .getBlackPageName());
    }

    /**
     * @Title: nextPage
     * @Description: 黑板点击下一页
     * @return void
     */
    private void nextPage() {
        // The view stops at the last page; reading currentPage afterwards keeps title and drawing
        // on the same page.
        blackBordView.nextPage();
        title.setText(blackPageList.get(BlackBordView.currentPage)
                .getBlackPageName());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.att_back_btn:
                finish();
                break;
            case R.id.prePage:
                prePage();
                break;
            case R.id.nextPage:
                nextPage();
                break;
            default:
                break;
        }

    }

}
