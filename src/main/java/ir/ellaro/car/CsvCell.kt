package ir.ellaro.car

/** One CSV cell (RFC 4180): quoted, with inner quotes doubled, when it holds a comma, quote or line break. */
fun csvCell(value: String): String = if (value.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"" + value.replace("\"", "\"\"") + "\"" else value
