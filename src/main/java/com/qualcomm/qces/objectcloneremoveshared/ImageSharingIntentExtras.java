/*
 * String keys for passing the target, object, mask and temporary mask images between components,
 * each prefixed with the full interface name so they stay distinct from other extras.
 */
package com.qualcomm.qces.objectcloneremoveshared;

public interface ImageSharingIntentExtras {
	String EXTRA_TARGET_IMAGE 		= "com.qualcomm.qces.objectcloneremoveshared.ImageSharingIntentExtras.TARGET_IMAGE";
	String EXTRA_OBJECT_IMAGE 		= "com.qualcomm.qces.objectcloneremoveshared.ImageSharingIntentExtras.OBJECT_IMAGE";
    String EXTRA_MASK_IMAGE 		= "com.qualcomm.qces.objectcloneremoveshared.ImageSharingIntentExtras.MASK_IMAGE";
    String EXTRA_TEMP_MASK_IMAGE 	= "com.qualcomm.qces.objectcloneremoveshared.ImageSharingIntentExtras.TEMP_MASK_IMAGE";
}
