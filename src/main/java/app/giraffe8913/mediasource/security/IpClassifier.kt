/*
 * Delegates every call to IpAddress.classify and adds no logic of its own.
 */
package app.giraffe8913.mediasource.security

/** 纯函数 IP 归类门面：实现在 [IpAddress.classify]，此处委托。 */
object IpClassifier {
    fun of(value: String): IpClass = IpAddress.classify(value)
}
