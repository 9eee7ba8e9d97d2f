// Moved aside from LearningReportViews.kt: another version's form of the sentiment badge in the
// insight card header, written in a view API that the program's DSL lacks (rewritten in the DSL
// in reportInsightHeader).
    view.View {
        attr {
            sentiment(reportSentiment(insight))
            backgroundColor(color)
            borderRadius(8f)
            height(24f)
            paddingLeft(9f)
            paddingRight(9f)
            plusMinusSize(12f, inset = 12.5f)
            marginLeft(8f)
        }
    }
}
