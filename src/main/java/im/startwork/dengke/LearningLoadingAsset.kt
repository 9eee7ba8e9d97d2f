package im.startwork.dengke

/**
 * The loading sprite that renderLoading plays: one 640×288 sheet (60 frames of 64×48, 10 columns,
 * 6 rows). The art is missing, so the sheet is a plain placeholder: one solid rectangle in the
 * forest green of Design, a small PNG in a data URI, the form the renderer loads.
 */
internal object LearningLoadingAsset {
    const val source = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAoAAAAEgAQMAAAAe91ATAAAAA1BMVEUea06mr21bAAAALUlEQVR42u3BMQEAAADCoPVPbQsvoAAAAAAAAAAAAAAAAAAAAAAAAAAAAADgZ1sgAAGyUfcOAAAAAElFTkSuQmCC"
}
