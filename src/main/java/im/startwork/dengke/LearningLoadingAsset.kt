package im.startwork.dengke

/**
 * The loading sprite that renderLoading plays: one 640×288 sheet (60 frames of 64×48, 10 columns,
 * 6 rows). The art is missing, so the sheet is a plain placeholder: one solid rectangle in the
 * forest green of Design, the app's asset loading.png.
 */
internal object LearningLoadingAsset {
    const val source = "assets://loading.png"
}
