package com.pelvofen.codebook

/**
  * @param targetLanguage supported programming language
  * @param codeBlock code fragments of programming language
  */
case class CodeFragment(
  targetLanguage: String,
  codeBlock: String
)
