package com.beltara.app.ui.theme

import androidx.compose.material3.Typography

val appTypography = Typography()
