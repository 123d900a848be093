package app.giraffe8913.mediasource.adapter.json

/** 各端点的请求描述。home 必填；其余端点可缺省 */
data class EndpointsSpec(
    val home: EndpointSpec,
    val categories: EndpointSpec? = null,
    val list: EndpointSpec? = null,
    val search: EndpointSpec? = null,
    val detail: EndpointSpec? = null,
    val play: EndpointSpec? = null,
)
