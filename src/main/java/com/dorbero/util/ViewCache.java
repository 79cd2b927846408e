/*
 * Caches the child views of one inflated chat row, so that a reused row skips repeated
 * findViewById searches. Each getter searches baseView on its first call, stores the result in its
 * field and returns the stored view after that. The cz_image and kf_image getters also set
 * c_ip_default on that first lookup. getKftxnameView fills kf_name from CXiaoshouActivity.xsname
 * at the same moment.
 */
package com.dorbero.util;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbero.car4s.CXiaoshouActivity;
import com.dorbero.car4s.c0403.R;

public class ViewCache {
    /**
     * Root of the row that every lookup searches; a cache belongs to exactly this one row.
     */
    private View baseView;
	private RelativeLayout czrelativeLayout;
	private RelativeLayout kfrelativeLayout;
	private TextView cztextView;
	private TextView kfttextView;
	private ImageView cztximageView;
	private ImageView kftximageView;
	private ImageView czimageView;
	private ImageView kfimageView;
	private TextView cztxnameView;
	private TextView kftxnameView;
	private TextView cztxtimeView;
	private TextView kftxtimeView;
	
    /**
     * No lookup happens here; each view is found only when its getter is first called.
     */
    public ViewCache(View baseView) {
        this.baseView = baseView;
    }
    
	public RelativeLayout getCzrelativeLayout() {
		// A null field means the view has not been found yet, so if findViewById itself returns
		// null, the search is repeated on the next call.
		if (czrelativeLayout == null) {
			czrelativeLayout = (RelativeLayout)baseView.findViewById(R.id.cz_RelativeLayout);
		}
		return czrelativeLayout;
	}
	
	public RelativeLayout getKfrelativeLayout() {
		if (kfrelativeLayout == null) {
			kfrelativeLayout = (RelativeLayout)baseView.findViewById(R.id.kf_RelativeLayout);
		}
		return kfrelativeLayout;
	}
	
	public TextView getCztextView() {
		if (cztextView == null) {
			cztextView = (TextView)baseView.findViewById(R.id.cz_content_text);
		}
		return cztextView;
	}
	
	public TextView getKftextView() {
		if (kfttextView == null) {
			kfttextView = (TextView)baseView.findViewById(R.id.kf_content_text);
		}
		return kfttextView;
	}
	
	public ImageView getCztximageView() {
		if (cztximageView == null) {
			cztximageView = (ImageView)baseView.findViewById(R.id.chezhuImage);
		}
		return cztximageView;
	}
	
	public ImageView getKftximageView() {
		if (kftximageView == null) {
			kftximageView = (ImageView)baseView.findViewById(R.id.kefuImage);
		}
		return kftximageView;
	}
	
	public ImageView getCzimageView() {
		if (czimageView == null) {
			czimageView = (ImageView) baseView.findViewById(R.id.cz_image);
			// The default picture is set only on this first lookup, so code that reuses the row
			// must reset the picture itself.
			czimageView.setImageResource(R.drawable.c_ip_default);
		}
		return czimageView;
	}
	
	public ImageView getKfimageView() {
		if (kfimageView == null) {
			kfimageView = (ImageView) baseView.findViewById(R.id.kf_image);
			kfimageView.setImageResource(R.drawable.c_ip_default);
		}
		return kfimageView;
	}
	
	public TextView getCztxnameView() {
		if (cztxnameView == null) {
			cztxnameView = (TextView)baseView.findViewById(R.id.cz_name);
		}
		return cztxnameView;
	}
	
	public TextView getKftxnameView() {
		if (kftxnameView == null) {
			kftxnameView = (TextView)baseView.findViewById(R.id.kf_name);
                        // The static xsname is read once per row, when kf_name is first looked up,
                        // so later changes to it do not reach rows that are already cached.
                        kftxnameView.setText(CXiaoshouActivity.xsname);
		}
		return kftxnameView;
	}
	
	public TextView getCztxtimeView() {
		if (cztxtimeView == null) {
			cztxtimeView = (TextView)baseView.findViewById(R.id.cz_time);
		}
		return cztxtimeView;
	}
	
	public TextView getKftxtimeView() {
		if (kftxtimeView == null) {
			kftxtimeView = (TextView)baseView.findViewById(R.id.kf_time);
		}
		return kftxtimeView;
	}
}
