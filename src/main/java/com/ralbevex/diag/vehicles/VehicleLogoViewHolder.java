package com.ralbevex.diag.vehicles;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * ロゴビューホルダークラス
 */
public class VehicleLogoViewHolder {
	/** ロゴ画像表示 */
	ImageView logoImage;
	/** ロゴ用フラグ */
	ImageView readForkImage = null;
	/** ロゴテクスト表示 */
	TextView logoText;
}
