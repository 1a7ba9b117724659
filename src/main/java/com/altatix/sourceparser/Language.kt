package com.altatix.sourceparser

/** The languages whose source files are parsed. */
enum class Language {
    KOTLIN,
    JAVA,
    PYTHON,
    GO,
    RUST,
    JAVASCRIPT,
    TYPESCRIPT,
    TSX,
    C,
    CPP,
}
