/*
 * Turns a downloaded list of word positions for one page image into markers on a PaperView: the
 * keyword string is split into terms, the list is fetched into the cache folder, and each line
 * whose word contains any term becomes a marker carrying its polygon, page and color.
 */
package com.calvovo.common;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import com.calvovo.common.net.NetworkConnection;
import com.calvovo.common.view.PaperView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * 紙面の単語の位置 (画像名 + ".bin") をサーバーから取得し、<br>
 * キーワードに一致する単語にマーカーを付けるクラスです。<br>
 * 
 * データは UTF-8 のテキストで、一行に一単語: <br>
 * 単語 TAB x1,y1,x2,y2,x3,y3,x4,y4 (画像ピクセルの多角形) <br>
 */
public class HighlightParser {
	
	static final String TAG = "DS_HighlightParser";
	
	/**
	 * 単語の位置をダウンロードし、キーワード (";", " ", "," 区切り) を含む単語ごとに <br>
	 * ページ pageNo のマーカーを color で追加する。 <br>
	 * ネットワーク処理を含むため、メインスレッド以外で呼ぶこと。
	 * 
	 * @return 追加したマーカーの数
	 */
	public static int downloadAndParseBin(Context context, String imagePath, String imageName, @Nullable String keyword, int pageNo, int color, PaperView view) {
		if (context == null || imagePath == null || imageName == null || keyword == null || view == null) {
			return 0;
		}
		
		ArrayList<String> keywords = new ArrayList<String>();
		for (String word : keyword.split("[; ,]")) {
			// 連続した区切り文字で生じた空文字列は除く
			if (word.length() > 0) keywords.add(word);
		}
		// A keyword made only of separators, such as ";;", yields no terms, so nothing is
		// downloaded.
		if (keywords.isEmpty()) return 0;
		
		// The cache path mirrors the server path, so the same page always lands in the same file.
		File file = new File(context.getCacheDir(), imagePath + imageName + ".bin");
		if (!NetworkConnection.downloadFile(NetworkConnection.cdn(imagePath, imageName + ".bin"), null, null, file.getAbsolutePath())) {
			Log.w(TAG, "Failed to download word positions: " + imageName);
			return 0;
		}
		
		int count = 0;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				int tab = line.indexOf('\t');
				// Skips lines with no tab (-1) and lines whose word is empty (tab at 0).
				if (tab < 1) continue;
				
				String word = line.substring(0, tab);
				boolean isMatched = false;
				for (String key : keywords) {
					// Substring match: the term "ab" marks the word "abc".
					if (word.contains(key)) {
						isMatched = true;
						break;
					}
				}
				if (!isMatched) continue;
				
				ArrayList<Integer> poly = new ArrayList<Integer>();
				// One bad number ends the whole read; markers added before it stay and are
				// counted.
				for (String value : line.substring(tab + 1).split(",")) {
					poly.add(Integer.parseInt(value.trim()));
				}
				
				PaperView.MarkerData marker = view.addArticleData();
				marker.pageKey = pageNo;
				marker.setPositions(poly);
				marker.setNormalColor(color);
				count ++;
			}
		} catch (IOException | NumberFormatException e) {
			Log.w(TAG, "Failed to parse word positions: " + e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// 特に何もしない。
				}
			}
		}
		return count;
	}
}
