package com.valledex.dto;

/**
 * $DWXX定位信息. The app takes the frame but reads none of its fields, so none are kept.
 */
public class CardLocationDto {
}
