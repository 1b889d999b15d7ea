package ru.alrivia.m

import java.io.IOException

/** Ошибка запроса к порталу с числовым кодом. */
class PortalError(message: String, val code: Int) : IOException(message)
