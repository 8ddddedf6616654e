/*
 * Defines the studio accent colours and a few small Compose building blocks: a pressable surface,
 * a small letter-spaced label, and two intro panels. The pressable shrinks slightly while held and
 * plays haptic feedback before it runs the caller's click handler. StudioHome and StudioDock pass
 * their arguments straight on to RoadHome and RoadDock. The chat intro lists quick-start rows, and
 * tapping one hands a longer prepared prompt to onPrompt instead of the row's title.
 */
package ir.ellaro.car

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.NearMe
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val Ignition = Color(0xFFFF7947)
val StudioWhite = Color(0xFFF7F5F1)
val StudioGray = Color(0xFFA6A5A3)
/**
 * One remembered interaction source is both given to Surface and watched for press state. Pressing
 * sets the target scale to 0.96 and releasing sets it back to 1, animated by a spring with damping
 * 0.65 and stiffness 500. Scaling in graphicsLayer changes only how the surface is drawn, not its
 * layout size. Haptic feedback fires before onClick.
 */
@Composable fun StudioPressable(onClick:()->Unit,modifier:Modifier=Modifier,color:Color=Color.Transparent,shape:Shape=RoundedCornerShape(18.dp),content:@Composable ()->Unit){val i=remember{MutableInteractionSource()};val p=i.collectIsPressedAsState().value;val s by animateFloatAsState(if(p)0.96f else 1f,spring(0.65f,500f),label="studio-touch");val h=LocalHapticFeedback.current;Surface(onClick={h.performHapticFeedback(HapticFeedbackType.TextHandleMove);onClick()},modifier=modifier.graphicsLayer{scaleX=s;scaleY=s},shape=shape,color=color,interactionSource=i,content=content)}
/**
 * The default colour, muted, is defined outside this file; callers such as the radio intro pass
 * Ignition instead.
 */
@Composable fun StudioEyebrow(text:String,color:Color=muted){Text(text,color=color,fontSize=9.sp,fontWeight=FontWeight.Medium,letterSpacing=2.sp)}
/**
 * records defaults to an empty list, so callers may leave it out; every argument is forwarded in
 * order to RoadHome.
 */
@Composable fun StudioHome(record:Record?,loggedIn:Boolean,onRoute:(String)->Unit,onAdd:()->Unit,onLogin:()->Unit,records:List<Record> = emptyList()){RoadHome(record,loggedIn,onRoute,onAdd,onLogin,records)}
@Composable fun StudioDock(route:String,onRoute:(String)->Unit){RoadDock(route,onRoute)}
/**
 * Box children are drawn in order: the cropped image, then a transparent-to-dark vertical
 * gradient, then the text column at the bottom start, so the text sits on the darkest part. The
 * TopCenter alignment keeps the top of the image visible when it is cropped.
 */
@Composable fun StudioRadioIntro(){Box(Modifier.fillMaxWidth().height(240.dp).clip(RoundedCornerShape(20.dp)).background(ink)){Image(painterResource(R.drawable.midnight_radio),null,Modifier.matchParentSize(),contentScale=ContentScale.Crop,alignment=Alignment.TopCenter);Box(Modifier.matchParentSize().background(Brush.verticalGradient(listOf(Color.Transparent,Color(0xF3151619)))));Column(Modifier.align(Alignment.BottomStart).padding(20.dp),verticalArrangement=Arrangement.spacedBy(7.dp),horizontalAlignment=Alignment.Start){StudioEyebrow("THE SOUND OF YOUR DRIVE",Ignition);Text("صدای مسیر،\nانتخابِ تو.",color=Color.White,fontSize=27.sp,fontWeight=FontWeight.Bold,lineHeight=36.sp);Text("از کتابخانه انتخاب کن؛ همراهت در پس‌زمینه و آفلاین.",color=Color(0xFFD2D0CD),fontSize=11.sp,lineHeight=19.sp)}}}
@Composable fun StudioChatIntro(onPrompt:(String)->Unit){
 // Each Triple holds the title shown in the row, the full prompt sent on tap, and the row icon.
 val examples=listOf(
  Triple("صدای غیرعادی دارم","خودرو صدای غیرعادی دارد؛ سؤال‌های لازم برای بررسی اولیه را یکی‌یکی بپرس.",Icons.Rounded.GraphicEq),
  Triple("برای سفر آماده‌ام؟","برای آماده‌سازی خودرو پیش از سفر، یک چک‌لیست عملی بده و اول اطلاعات لازم را بپرس.",Icons.Rounded.NearMe),
  Triple("تحلیل سوابق خودرو","با توجه به سوابقی که اجازه داده‌ام، موارد ثبت‌شده و اطلاعات ناقص را جدا و اقدام بعدی را پیشنهاد کن.",Icons.Rounded.History),
 )
 Column(Modifier.fillMaxWidth(),verticalArrangement=Arrangement.spacedBy(14.dp),horizontalAlignment=Alignment.Start){
  RoadHeader("از ماشینت بپرس.","علائم، نگهداری و تصمیم بعدی؛ قدم‌به‌قدم",RoadScene.ANALYSIS)
  // The guided intake and the quick-start rows share the same onPrompt handler.
  RoadGuidedIntake(onPrompt)
  RoadSection("یک شروع سریع",scene=RoadScene.ANALYSIS)
  // The Triple is destructured; the click sends the prompt rather than the title, and every row
  // shows the same subtitle.
  examples.forEach{(title,prompt,icon)->
   ActionRow(title,"قرار دادن پرسش در کادر گفت‌وگو",icon,Color.White,onClick={onPrompt(prompt)})
  }
  RoadNotice("راهنمای اولیه","در صورت نیاز، بررسی فنی حضوری انجام بده. دستیار از روی گفتگو تشخیص قطعی نمی‌دهد.")
 }
}
