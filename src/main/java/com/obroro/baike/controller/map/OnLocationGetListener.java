/*
 * The callback pair through which location results are delivered as PositionEntity.
 */
package com.obroro.baike.controller.map;

import com.obroro.baike.model.PositionEntity;

public interface OnLocationGetListener {
	void onLocationGet(PositionEntity info);
	void onRegecodeGet(PositionEntity entity);
}
