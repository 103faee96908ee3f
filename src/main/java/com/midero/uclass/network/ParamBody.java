package com.midero.uclass.network;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * 请求 JSON 的 body，请求时为空。
 * The annotation lets Jackson write a bean without properties as {} instead of failing.
 */
@JsonAutoDetect
public class ParamBody {
}
