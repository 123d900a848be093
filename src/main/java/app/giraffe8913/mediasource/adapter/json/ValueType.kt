package app.giraffe8913.mediasource.adapter.json

/** 字段取出后的目标类型：按 [ValueType] 归一。 */
enum class ValueType { STRING, INT, FLOAT, BOOL }
