/*
 * Answer submission for an order: text content, a file path, the chosen tags and the chosen add-on
 * items. Both lists use static nested types from response models, so items read from a question
 * detail or additive response can be sent back without conversion.
 */
package com.jalnenix.shanzhen.service.business.model.request;

import com.jalnenix.shanzhen.service.business.model.response.SZAdditiveItemResponse;
import com.jalnenix.shanzhen.service.business.model.response.SZQuestionDetailResponse;

import java.util.ArrayList;

public class SZWenDaAnswerRequest extends SZRequest {

	public String orderCode;

	public String answerTextContent;
	public String filePath;

	public ArrayList<SZQuestionDetailResponse.TAG_Item> tagList;
	public ArrayList<SZAdditiveItemResponse.Additive_Item> additiveList;
}
