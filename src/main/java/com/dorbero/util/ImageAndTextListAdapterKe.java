/*
 * Fills a chat-style ListView from a LinkedList of JSONArray records, showing each record on one
 * of two mirrored halves of the chatlist layout, chosen by its index 9 value. getView inflates a
 * row once and keeps its child views in a ViewCacheKe stored as the row's tag, then writes the
 * record's name, time, text or picture into them. Pictures come from AsyncImageLoader and
 * AsyncKPictureLoader. A bitmap they return at once is shown directly; otherwise a later callback
 * finds the target ImageView through ListView.findViewWithTag, using the URL the row was tagged
 * with.
 */
package com.dorbero.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorbero.car4s.ShowImage;
import com.dorbero.car4s.c0403.R;

import java.util.LinkedList;

import org.json.JSONArray;

public class ImageAndTextListAdapterKe extends BaseAdapter {

	/**
	 * Stored by reference, not copied, so items added through addItem also appear in the list the
	 * caller passed in.
	 */
	private LinkedList<JSONArray> imageAndTexts;
	private LayoutInflater layoutInflater;
	private Context context;

	/**
	 * 异步图片加载类
	 */
	private AsyncImageLoader asyncImageLoader;
	private AsyncKPictureLoader asyncKPictureLoader;
	/**
	 * ListView视图对象
	 */
	private ListView listView;

	/**
	 * The ListView given here must be the one this adapter fills, because the image callbacks
	 * search it for the ImageView tagged with the loaded URL.
	 */
	public ImageAndTextListAdapterKe(Context context,
			LinkedList<JSONArray> imageAndTexts, ListView listView) {
		this.context = context;
		this.listView = listView;
		this.asyncImageLoader = new AsyncImageLoader();
		this.asyncKPictureLoader = new AsyncKPictureLoader(context);
		this.imageAndTexts = imageAndTexts;
		this.layoutInflater = LayoutInflater.from(context);
	}

	/**
	 * Swaps the backing list without notifying the ListView; getCount and getView use the new list
	 * from their next call.
	 */
	public void sendList(LinkedList<JSONArray> imageAndTexts) {
		this.imageAndTexts = imageAndTexts;
	}

	@Override
	public int getCount() {
		return this.imageAndTexts.size();
	}

	@Override
	public Object getItem(int position) {
		return imageAndTexts.get(position);
	}

	/**
	 * The id is only the position, so every id shifts by one when addItem inserts at the front.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewCacheKe viewCacheK;
		// A null convertView means there is no recycled row, so chatlist is inflated and a
		// ViewCacheKe is attached as its tag, letting later reuses skip the view lookups.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.chatlist, null);
			viewCacheK = new ViewCacheKe(convertView);
			convertView.setTag(viewCacheK);
		} else {
			viewCacheK = (ViewCacheKe) convertView.getTag();
		}
		JSONArray jsonitem = imageAndTexts.get(position);
		// Value 1 shows the cz views and hides the kf ones, and 2 does the reverse; any other
		// value leaves the recycled row's visibility and content unchanged.
		if (jsonitem.optInt(9) == 1) {
			viewCacheK.getKfrelativeLayout().setVisibility(
					View.GONE);
			viewCacheK.getKftximageView().setVisibility(
					View.GONE);
			viewCacheK.getKftxnameView().setVisibility(View.GONE);
			viewCacheK.getKftxtimeView().setVisibility(View.GONE);
			viewCacheK.getCzrelativeLayout().setVisibility(
					View.VISIBLE);
			viewCacheK.getCztximageView().setVisibility(
					View.VISIBLE);
			viewCacheK.getCztxnameView().setVisibility(View.VISIBLE);
			viewCacheK.getCztxtimeView().setVisibility(View.VISIBLE);
			// An empty index 1 name falls back to the literal "我".
			if (!jsonitem.optString(1).equals("")) {
				viewCacheK.getCztxnameView().setText(jsonitem.optString(1));
			} else {
				viewCacheK.getCztxnameView().setText("我");
			}
			viewCacheK.getCztxtimeView().setText(jsonitem.optString(6));
			ImageView chatczimageView = viewCacheK.getCzimageView();
			TextView chatczTextView = viewCacheK.getCztextView();
			// Index 7 picks the content kind, "图片" or "文字"; any other value updates neither
			// content view.
			if (jsonitem.optString(7).equals("图片")) {
				chatczTextView.setVisibility(View.GONE);

				chatczimageView.setVisibility(View.VISIBLE);
				// The default drawable goes in first, so a recycled row never shows the previous
				// message's bitmap while this one loads.
				chatczimageView
						.setImageResource(R.drawable.c_ip_default);
				// A recycled row keeps no earlier message's picture to open or paint.
				chatczimageView.setTag(null);
				chatczimageView.setOnClickListener(null);
				if (!jsonitem.optString(8).equals("")) {
					// The index 8 URL becomes the tag that both the click handler and the load
					// callback rely on.
					chatczimageView.setTag(jsonitem.optString(8));
					// 添加点击事件
					chatczimageView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent it = new Intent(context, ShowImage.class);
							// Inserts "-m" before the last dot of the tagged URL; for example
							// img/a.jpg becomes img/a-m.jpg, which is sent to ShowImage as the
							// "url" extra.
							String _url = v.getTag().toString()
									.substring(
											0,
											v.getTag().toString()
													.lastIndexOf("."))
									+ "-m"
									+ v.getTag().toString()
											.substring(
													v.getTag().toString()
															.lastIndexOf("."));
							it.putExtra("url", _url);
							context.startActivity(it);
						}
					});

					// The callback looks the view up by URL instead of keeping chatczimageView,
					// because the row may be recycled for another message before the bitmap
					// arrives; if no view carries that tag, the bitmap is not shown.
					Bitmap cachedImage = asyncImageLoader.loadDrawable(
							jsonitem.optString(8),
							new AsyncImageLoader.ImageCallback() {
								public void imageLoaded(Bitmap imageBitmap,
										String imageUrl) {
									ImageView imageViewByTag = (ImageView) listView
											.findViewWithTag(imageUrl);
									if (imageViewByTag != null) {
										imageViewByTag
												.setImageBitmap(imageBitmap);
									}
								}
							});
					// 缓存中已有图片时直接显示
					if (cachedImage != null) {
						chatczimageView.setImageBitmap(cachedImage);
					}
				}
			} else if (jsonitem.optString(7).equals("文字")) {
				chatczimageView.setVisibility(View.GONE);
				chatczTextView.setText(jsonitem.optString(8));
				chatczTextView.setVisibility(View.VISIBLE);
			}
		} else if (jsonitem.optInt(9) == 2) {
			// Mirror of the value 1 branch for the kf side, except that the name comes from index
			// 4 with no fallback.
			viewCacheK.getCzrelativeLayout().setVisibility(
					View.GONE);
			viewCacheK.getCztximageView().setVisibility(View.GONE);
			viewCacheK.getCztxnameView().setVisibility(View.GONE);
			viewCacheK.getCztxtimeView().setVisibility(View.GONE);
			viewCacheK.getKfrelativeLayout().setVisibility(
					View.VISIBLE);
			viewCacheK.getKftximageView().setVisibility(View.VISIBLE);
			viewCacheK.getKftxnameView().setVisibility(View.VISIBLE);
			viewCacheK.getKftxtimeView().setVisibility(View.VISIBLE);

			viewCacheK.getKftxnameView().setText(jsonitem.optString(4));
			viewCacheK.getKftxtimeView().setText(jsonitem.optString(6));

			ImageView chatkfimageView = viewCacheK.getKfimageView();
			TextView chatkfTextView = viewCacheK.getKftextView();

			ImageView kftxImageView = viewCacheK.getKftximageView();
			// Index 5 is the kf avatar URL; an empty value or the literal "error" shows the
			// bundled c_ip_kkh03 drawable instead of loading anything.
			if (jsonitem.optString(5).equals("")
					|| jsonitem.optString(5).equals("error")) {
				Bitmap cachedImage = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.c_ip_kkh03);
				kftxImageView.setImageBitmap(cachedImage);
			} else {
				kftxImageView.setTag(jsonitem.optString(5));
				Bitmap cachedImage = asyncKPictureLoader.loadDrawable(
						jsonitem.optString(5), new AsyncKPictureLoader.PictureCallback() {
							public void pictureLoaded(Bitmap imagebitmap,
									String imageUrl) {
								ImageView imageViewByTag = (ImageView) listView
										.findViewWithTag(imageUrl);
								if (imageViewByTag != null) {
									imageViewByTag.setImageBitmap(imagebitmap);
									// Besides setting the bitmap, this callback notifies the
									// adapter, so all visible rows are bound again.
									notifyDataSetChanged();
								}
							}
						});
				// 缓存中已有图片时直接显示
				if (cachedImage != null) {
					kftxImageView.setImageBitmap(cachedImage);
				}
			}

			// Same picture and text handling as the cz side, writing into the kf image and text
			// views and deriving the same "-m" URL on click.
			if (jsonitem.optString(7).equals("图片")) {
				chatkfTextView.setVisibility(View.GONE);

				chatkfimageView.setVisibility(View.VISIBLE);
				chatkfimageView
						.setImageResource(R.drawable.c_ip_default);
				if (!jsonitem.optString(8).equals("")) {
					chatkfimageView.setTag(jsonitem.optString(8));
					// 添加点击事件
					chatkfimageView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent it = new Intent(context, ShowImage.class);
							String _url = v.getTag().toString()
									.substring(
											0,
											v.getTag().toString()
													.lastIndexOf("."))
									+ "-m"
									+ v.getTag().toString()
											.substring(
													v.getTag().toString()
															.lastIndexOf("."));
							it.putExtra("url", _url);
							context.startActivity(it);
						}
					});

					Bitmap cachedImage = asyncImageLoader.loadDrawable(
							jsonitem.optString(8),
							new AsyncImageLoader.ImageCallback() {
								public void imageLoaded(Bitmap imageBitmap,
										String imageUrl) {
									ImageView imageViewByTag = (ImageView) listView
											.findViewWithTag(imageUrl);
									if (imageViewByTag != null) {
										imageViewByTag
												.setImageBitmap(imageBitmap);
									}
								}
							});
					// 缓存中已有图片时直接显示
					if (cachedImage != null) {
						chatkfimageView.setImageBitmap(cachedImage);
					}
				}
			} else if (jsonitem.optString(7).equals("文字")) {
				chatkfimageView.setVisibility(View.GONE);
				chatkfTextView.setText(jsonitem.optString(8));
				chatkfTextView.setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}

	/**
	 * The new item becomes position 0 and every existing item moves down one place; the ListView
	 * is not notified here.
	 */
	public void addItem(JSONArray item) {
		this.imageAndTexts.addFirst(item);
	}
}
