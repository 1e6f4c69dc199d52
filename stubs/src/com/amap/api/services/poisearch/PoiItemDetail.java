// Stand-in for the AMap (Gaode) search SDK: detail of a place. The app never asks for details, so
// nothing produces one; the type exists for OnPoiSearchListener's signature.
// Not the vendor's library; written from the app's calls only.
package com.amap.api.services.poisearch;

public class PoiItemDetail {
}
