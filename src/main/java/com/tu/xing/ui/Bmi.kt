/*
 * Activity that reads a height in centimetres and a weight in kilograms, computes BMI rounded to
 * two decimals, and sorts it into one of four bands. The band is stored once as an integer state,
 * and that single value then drives several parallel whens: card color, text color, label and
 * advice text. The top bar's callback either closes the screen or explains the formula in a
 * dialog. The share button turns the result layout into a bitmap and hands it to ShareUtil.
 */
package com.tu.xing.ui

import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.gyf.immersionbar.ImmersionBar
import com.tu.xing.R
import com.tu.xing.util.ShareUtil
import com.tu.xing.util.ToolsUtil
import com.tu.xing.views.TopBar
import java.util.Locale

/*
 * Bmi.kt
 * 展示 BMI（身体质量指数）计算界面，输入身高/体重后计算并给出建议。
 */
class Bmi : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bmi)
        // Styles the system bars after the layout is set; fitsSystemWindows keeps content from
        // drawing under them.
        ImmersionBar.with(this)
            .fitsSystemWindows(true)
            .statusBarColor(R.color.white)
            .navigationBarColor(R.color.white)
            .autoDarkModeEnable(true)
            .init()
        // The callback receives an int code: 1 closes the activity, 2 opens the explanation
        // dialog, and any other value does nothing.
        TopBar(layoutInflater, findViewById(R.id.BmiTop), "BMI计算", true) {
            if (it == 1) finish() else {
                if (it == 2) {
                    MaterialAlertDialogBuilder(this)
                        .setTitle("BMI计算")
                        .setMessage("BMI是身体质量指数（Body Mass Index）的缩写，是一种通用的衡量人体肥胖程度的方法，是以体重和身高为基础计算出体重与身高的比例，通常用于评估一个人是否过胖或者偏瘦。\n" +
                                "\n" +
                                "BMI计算公式为：BMI=体重(kg)/身高(m)的平方\n" +
                                "\n" +
                                "偏瘦：低于18.5\n" +
                                "正常：18.5-23.9\n" +
                                "偏重：24-27.9\n" +
                                "肥胖：大于等于28 ")
                        .setPositiveButton("确定", null)
                        .show()
                }
            }

        }
        // Captures BmiToolsLay as it looks at click time, so the shared image shows whatever
        // result is currently displayed.
        findViewById<MaterialButton>(R.id.BmiSend).setOnClickListener {
            //截图为bitmap,然后分享
            ShareUtil(this, "BMI计算").init(ToolsUtil.viewToBitmap(findViewById(R.id.BmiToolsLay)))
        }


        findViewById<MaterialButton>(R.id.BmiBot).setOnClickListener {
            try {
                val heightEdit = findViewById<TextInputEditText>(R.id.BmiHeightEdit)
                val height = findViewById<TextInputLayout>(R.id.BmiHeightLay)
                val weightEdit = findViewById<TextInputEditText>(R.id.BmiWidthEdit)
                val weight = findViewById<TextInputLayout>(R.id.BmiWidthLay)
                // Height is checked before weight, so only one error appears per click, and both
                // errors are cleared only once both fields are non-empty.
                if (TextUtils.isEmpty(heightEdit.text.toString())) {
                    height.error = "请输入身高"
                    height.isErrorEnabled = true
                    return@setOnClickListener
                } else if (TextUtils.isEmpty(weightEdit.text.toString())) {
                    weight.error = "请输入体重"
                    weight.isErrorEnabled = true
                    return@setOnClickListener
                } else {
                    weight.isErrorEnabled = false
                    height.isErrorEnabled = false
                }
                val weightValue = weightEdit.text.toString().toDouble()
                // Converts centimetres to metres, for example 175 becomes 1.75.
                val heightValue = heightEdit.text.toString().toDouble() / 100
                val bmi =
                    String.format(Locale.ROOT, "%.2f", weightValue / (heightValue * heightValue)).toDouble()
                //偏瘦:低于18.5
                //正常：18.5-23.9
                //偏重：24-27.9
                //肥胖：大于等于28
                var state = 0
                // Ranges are half-open on the upper side: 23.99 gives 2, 24.0 gives 3, and 28.0
                // gives 4. Because bmi is already rounded, a raw 23.999 becomes 24.0 and lands in
                // state 3. NaN fails every comparison and also ends in state 4.
                when {
                    bmi < 18.5 -> {
                        state = 1
                    }
                    //正常
                    bmi >= 18.5 && bmi < 24.0 -> {
                        state = 2
                    }
                    //偏重
                    bmi >= 24.0 && bmi < 28.0 -> {
                        state = 3
                    }
                    //肥胖
                    else -> {
                        state = 4
                    }
                }
                // One pale background color per state, applied to both the card and the inner
                // layout that gets captured for sharing.
                val cardColor = Color.parseColor(
                    when (state) {
                        1 -> {
                            "#bbdefb"
                        }
                        2 -> {
                            "#c8e6c9"
                        }
                        3 -> {
                            "#ffecb3"
                        }
                        else -> {
                            "#ffcdd2"
                        }
                    }

                )
                // Shows the result panel; later clicks only refresh its colors and texts.
                findViewById<LinearLayout>(R.id.BmiTools)?.visibility = View.VISIBLE
                findViewById<MaterialCardView>(R.id.BmiToolsCard)?.setCardBackgroundColor(cardColor)
                findViewById<LinearLayout>(R.id.BmiToolsLay)?.setBackgroundColor(cardColor)
                val txt1 = findViewById<TextView>(R.id.BmiTxt1)
                // A darker shade of the same hue as the card, used for the band label.
                val textColor = Color.parseColor(
                    when (state) {
                        1 -> {
                            "#64b5f6"
                        }
                        2 -> {
                            "#81c784"
                        }
                        3 -> {
                            "#ffd54f"
                        }
                        else -> {
                            "#e57373"
                        }
                    }

                )
                txt1.setTextColor(textColor)
                txt1.text = when (state) {
                    1 -> {
                        "偏瘦"
                    }
                    2 -> {
                        "正常"
                    }
                    3 -> {
                        "偏重"
                    }
                    else -> {
                        "肥胖"
                    }
                }
                // Echoes the raw input text rather than the parsed numbers, so the value appears
                // exactly as typed.
                findViewById<TextView>(R.id.BmiTxt2).text = "${heightEdit.text} CM"
                findViewById<TextView>(R.id.BmiTxt3).text = "${weightEdit.text} KG"
                // Double.toString drops trailing zeros, so 22.90 is shown as "22.9".
                findViewById<TextView>(R.id.BmiTxt4).text = "$bmi BMI"
                val txt5 = findViewById<TextView>(R.id.BmiTxt5)
                // Advice text is chosen by the same state code as the label and colors.
                txt5.text = when (state) {
                    //偏瘦
                    1 -> {
                        "你的体重偏瘦，为了达到正常的BMI值，可以采取以下措施：\n" +
                                "\n1. 增加饮食摄入量：增加高营养价的食物摄入，如肉类、蛋类、豆类、坚果、乳制品等，适量增加每餐的热量和蛋白质摄入量。\n" +
                                "\n2. 进行适量的运动：健身、慢跑、游泳等运动可以增强肌肉强度，提高身体代谢率，帮助增重。\n" +
                                "\n3. 调整生活习惯：保证充足的睡眠时间，减少熬夜，避免烟酒等有害物质的摄入，保持心情愉悦，有助于增重。\n" +
                                "\n4. 咨询医生：如果BMI值过低，并伴随着其他身体不适症状，建议咨询医生，进行全面检查和治疗。\n" +
                                "\n"
                    }
                    //正常
                    2 -> {
                        "你的体重很健康，为了保持正常的BMI值，建议注意以下几点：\n" +
                                "\n1. 均衡饮食：保证三餐营养均衡，控制油脂和糖分的摄入，多吃蔬菜、水果、全谷类食物等，减少肉类和高热量食物的摄入。\n" +
                                "\n2. 适量运动：每周进行适量的运动，如快走、慢跑、骑车、游泳等，有助于增强身体代谢能力和肌肉强度，保持身体健康。\n" +
                                "\n3. 健康生活方式：保持充足的睡眠时间，避免熬夜、抽烟、喝酒等有害习惯，保持心情愉悦，有助于保持BMI值在正常范围内。\n" +
                                "\n4. 定期体检：定期进行身体检查，了解自己的身体状况，及时发现和处理潜在的健康问题。"
                    }
                    //偏重
                    3 -> {
                        "你的体重偏重，为了减轻体重和保持健康，可以采取以下措施：\n" +
                                "\n1. 调整饮食：减少高热量、高脂肪、高糖分的食品摄入，增加蔬菜、水果、全麦面包、瘦肉、鱼类等高营养、低热量的食物摄入。\n" +
                                "\n2. 增加运动量：逐渐增加日常运动量，如步行、慢跑、骑车、游泳等运动，有助于消耗卡路里、减轻体重、提高身体代谢率。\n" +
                                "\n3. 养成健康的生活习惯：保证充足的睡眠时间，避免熬夜和过度劳累，不吸烟、不喝酒，有助于维持身体健康。\n" +
                                "\n4. 咨询医生：如果BMI值过高，并伴随着其他身体不适症状，建议咨询医生，进行全面检查和治疗。医生可以根据你的身体状况和健康状况，提供相应的减重方案和建议。\n" +
                                "\n"
                    }
                    //肥胖
                    else -> {
                        "你已达到肥胖水平，为了减轻体重和保持健康，可以采取以下措施：\n" +
                                "\n1. 调整饮食：减少高热量、高脂肪、高糖分的食品摄入，增加蔬菜、水果、全麦面包、瘦肉、鱼类等高营养、低热量的食物摄入。\n" +
                                "\n2. 增加运动量：逐渐增加日常运动量，如步行、慢跑、骑车、游泳等运动，有助于消耗卡路里、减轻体重、提高身体代谢率。\n" +
                                "\n3. 养成健康的生活习惯：保证充足的睡眠时间，避免熬夜和过度劳累，不吸烟、不喝酒，有助于维持身体健康。\n" +
                                "\n4. 寻求专业帮助：如果BMI值过高，并伴随着其他身体不适症状，建议寻求专业帮助，如医生、营养师、健康教练等。他们可以根据你的身体状况和健康状况，提供相应的减重方案和建议。在减重的过程中，要注意控制减重速度，不要过快或过慢，以保证身体健康。" +
                                "\n"
                    }
                }
            } catch (e: Exception) {
                // Parsing runs before any view is touched, so a number that can't be parsed leaves
                // the previous result on screen unchanged.
                ToolsUtil.prompt(this, "计算失败")
            }
        }
    }
}
