/*
 * Holds the backend endpoint URLs and a local storage path as compile-time string constants. Every
 * URL is built by templates from the one host value, so changing host moves them all.
 */
package com.tu.xing

object Api {

    private const val host = "https://www.backend.example/"
    /**
     * Absolute path on shared external storage, and unlike the URLs not derived from host.
     */
    const val path = "/storage/emulated/0/途星/"
    /**
     * Because host ends in a slash, apis resolves to host plus api/, and user does the same with
     * user/.
     */
    private const val apis = "${host}api/"
    private const val user = "${host}user/"

    const val key = "YOUR_API_KEY"
    const val api = "${host}api.php?type="
    /**
     * Values ending in ? expect the caller to append query parameters, while those ending in type=
     * expect the type value appended directly.
     */
    const val ImgToCa = "${apis}ImgToCa.php?"
    const val ImgBdAi = "${apis}ImgBdAi.php?type="
    const val ShortTo = "${apis}ShortTo.php?type="
    const val ImgToFt = "${apis}ImgToFt.php?"
    const val ChatAi = "${apis}ChatAi.php?"
    const val ChatAiBot = "${apis}ChatAiBot.php?"
    const val Couplet = "${apis}Couplet.php?"
    const val ImgTxSwap = "${apis}ImgTxSwap.php?"
    const val ImgBdColorize = "${apis}ImgBdColorize.php?"

    const val modify = "${user}modify.php?"
    const val login = "${user}login.php?"
    const val register = "${user}register.php?"
    const val forget = "${user}forget.php?mail="
    const val getAiImg = "${user}getImgAi.php?"
    const val getCouplet = "${user}getCouplet.php?"
    const val deplete = "${user}deplete.php?"
    const val pay = "${host}pay/index.php?"
    const val SingIn = "${user}SingIn.php?"
}
