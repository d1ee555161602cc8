de.dfki.delight.feature.SseFeature
de.dfki.delight.feature.DocumentationFeature
de.dfki.delight.feature.StatsFeature
de.dfki.delight.feature.MvnMicroRepoFeature
