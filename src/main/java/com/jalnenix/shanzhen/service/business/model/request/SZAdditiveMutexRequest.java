/*
 * Request that carries a list of add-on goods items, using the static item type nested in the
 * additive response.
 */
package com.jalnenix.shanzhen.service.business.model.request;

import com.jalnenix.shanzhen.service.business.model.response.SZAdditiveItemResponse;

import java.util.ArrayList;

public class SZAdditiveMutexRequest extends SZRequest {
    public ArrayList<SZAdditiveItemResponse.Additive_Item> goodsList;
}
