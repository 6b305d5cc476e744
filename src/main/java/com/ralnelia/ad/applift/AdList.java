package com.ralnelia.ad.applift;

import java.util.ArrayList;

/**
 * Removing or clearing items recycles their icon bitmaps.
 */
public class AdList extends ArrayList<AdItem> {

	@Override
	public AdItem remove(int index) {
		return removeAd(index);
	}

	// 비우기 전에 각 광고의 비트맵을 해제한다.
	@Override
	public void clear() {
		for (AdItem item : this) {
			if (item == null) {
				continue;
			}
			item.recycleBitmap();
		}
		super.clear();
	}

	// 삭제할 데이터의 인덱스에 위치한 비트맵을 삭제하고 비우기
	public AdItem removeAd(int nIndex) {
		// For a bad index the recycle failure is ignored and super.remove throws instead.
		try {
			get(nIndex).recycleBitmap();
		} catch (Exception ex) {
		}
		return super.remove(nIndex);
	}

	// 삭제할 데이터의 정확한 값을 수신하여 검색하고 비트맵 삭제하기.
	@Override
	public boolean remove(Object object) {
		if (object instanceof AdItem) {
			((AdItem) object).recycleBitmap();
		}
		return super.remove(object);
	}
}
