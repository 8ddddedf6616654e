/*
 * Builds the record-entry screens: a two-step wizard for service records, with other kinds sent to
 * a legacy form. All form values live as strings in the view model's shared map, seeded once per
 * session key by formFields. The wizard edits that map, checks it with serviceBasicsError, and
 * turns it into JSON for onSave. vm.serviceStep picks the visible step, and step 0 must pass the
 * basic checks before step 1 opens. Photo picking, voice capture and assistant extraction all
 * write into the same map.
 */
package ir.ellaro.car

import android.content.Intent
import android.graphics.BitmapFactory
import android.speech.RecognizerIntent
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.DiscFull
import androidx.compose.material.icons.rounded.OilBarrel
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.TireRepair
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import org.json.JSONObject

// Loads the record (or else the given JSON) into the view model's shared form state once per session key.
@Composable fun formFields(kind:String, record:Record?, json:JSONObject?, vm:CarViewModel):MutableMap<String,String>{
    // The key joins kind, record id and JSON text, so any change reseeds the form. A new service
    // with no record or JSON gets "service::".
    val key="$kind:${record?.id.orEmpty()}:${json?.toString().orEmpty()}"
    return remember(key){
        // remember alone loses its value when the composable leaves composition, but the view
        // model keeps the map. Checking formSession stops a return with the same key from wiping
        // the user's edits.
        if(vm.formSession!=key){
            // A record takes precedence over the JSON, and with neither the form starts empty.
            val raw=record?.json() ?: json ?: JSONObject()
            // Both maps are cleared so values and raw date text from an earlier form never carry
            // over.
            vm.formFields.clear(); vm.formRawDates.clear()
            // Values stored as JSON null come back as the text "null", and those are turned into
            // empty strings.
            raw.keys().forEach{ name->vm.formFields[name]=raw.optString(name, "").takeUnless{it=="null"}.orEmpty() }
            // Every kind except car gets today's date by default.
            if(kind!="car" && "date" !in vm.formFields) vm.formFields["date"]=LocalDate.now().toString()
            // New insurance forms default to the "third" category unless the source already has
            // one.
            if(kind=="insurance" && "category" !in vm.formFields) vm.formFields["category"]="third"
            // The baseline snapshot is taken after the defaults are filled in, so it includes
            // them.
            vm.formSession=key; vm.formBaseline=vm.formFields.toMap()
        }
        // Returns the view model's live map, so writes through it persist beyond this composable.
        vm.formFields
    }
}

/**
 * Only the "service" kind gets the wizard, and every other kind uses the legacy form.
 */
@Composable fun RecordForm(kind:String, record:Record?, json:JSONObject?, vm:CarViewModel, carRecord:Record?, onSave:(String,JSONObject)->Unit, onDelete:()->Unit) {
    if(kind=="service") ServiceWizard(record, json, vm, carRecord, onSave, onDelete) else LegacyRecordForm(kind, record, json, vm, onSave, onDelete)
}

/**
 * Returns the first failing message, or an empty string when valid. The checks run in order:
 * title, date, then mileage. A blank or unparsable date fails, e.g. "2024-13-01". Mileage may be
 * blank, but otherwise its digits must parse to a finite value from 0 to 1e16.
 */
fun serviceBasicsError(fields:Map<String,String>):String = when {
    fields["title"].isNullOrBlank() -> "عنوان سرویس را وارد کن"
    runCatching{ LocalDate.parse(fields["date"].orEmpty()) }.isFailure -> "تاریخ معتبر وارد کن"
    fields["mileage"].orEmpty().isNotBlank() && digits(fields["mileage"].orEmpty()).toDoubleOrNull()?.let { it.isFinite() && it>=0 && it<=1e16 }!=true -> "کیلومتر معتبر و مثبت وارد کن"
    else -> ""
}

@Composable fun ServiceBasicsStep(fields:MutableMap<String,String>, enabled:Boolean=true, dates:MutableMap<String,String>?=null) {
    RoadHeader("چه سرویسی انجام شد؟", "نوع سرویس را انتخاب کن؛ جزئیات در مرحله\u0654 بعد", RoadScene.SERVICE)
    // The tile with a blank title stands for a custom title typed in the field below.
    val choices=listOf(Triple("تعویض روغن","روغن موتور",Icons.Rounded.OilBarrel),Triple("سرویس ترمز","ترمز",Icons.Rounded.DiscFull),Triple("تعویض لاستیک","لاستیک",Icons.Rounded.TireRepair),Triple("","سایر",Icons.Rounded.Settings))
    // Remembers that the custom tile was tapped even while the title is still blank.
    var customTitle by remember{mutableStateOf(false)}
    // A non-blank title outside the three presets also means custom mode. For example, a loaded
    // record titled "تعویض باتری" shows the custom tile selected with its field.
    val customKnown=customTitle || (fields["title"].orEmpty().isNotBlank() && fields["title"] !in choices.take(3).map { it.first })
    // chunked(2) lays the four tiles out as two rows of two.
    choices.chunked(2).forEach{ row->
        Row(horizontalArrangement=Arrangement.spacedBy(12.dp), verticalAlignment=Alignment.Top){
            row.forEach{(title,label,icon)->
                val selected=if(title.isBlank()) customKnown else !customKnown && fields["title"]==title
                // Tapping the custom tile clears the title only if it holds a preset, so text
                // typed earlier survives. Tapping a preset writes its title and leaves custom
                // mode.
                Surface(onClick={customTitle=title.isBlank(); if(title.isBlank()){ if(fields["title"] in choices.take(3).map{it.first}) fields["title"]="" } else fields["title"]=title}, Modifier.weight(1f), shape=RoundedCornerShape(18.dp), color=if(selected)ink else Color.White, border=BorderStroke(if(selected)1.5.dp else 1.dp,if(selected)accent else Color(0xFFDCE5F3)), enabled=enabled){Column(Modifier.fillMaxWidth().padding(horizontal=12.dp,vertical=20.dp), horizontalAlignment=Alignment.CenterHorizontally, verticalArrangement=Arrangement.spacedBy(11.dp)){Icon(icon, null, Modifier.size(28.dp), tint=if(selected)Ignition else ink); Text(label,color=if(selected)Color.White else ink,fontWeight=FontWeight.Medium)}}
            }
        }
    }
    // The free-text title field appears only in custom mode.
    if(customKnown) Input("عنوان سرویس *",fields,"title",placeholder="مثلاً تعویض باتری")
    Input("کیلومتر خودرو (اختیاری)",fields,"mileage",number=true,placeholder="مثلاً ۱۲۳۴۵۰")
    DateInput("تاریخ سرویس",fields,"date", rawDates=dates)
}

/**
 * error and transcript are local UI state, and f is the shared form map.
 */
@Composable private fun ServiceWizard(record:Record?,json:JSONObject?,vm:CarViewModel,carRecord:Record?,onSave:(String,JSONObject)->Unit,onDelete:()->Unit){val f=formFields("service",record,json,vm); var error by remember{mutableStateOf("")}; var transcript by remember{mutableStateOf("")}; val ctx=LocalContext.current
    // Stores the picked image in the form as a base64 data URL.
    val pick=rememberLauncherForActivityResult(ActivityResultContracts.GetContent()){ if(it!=null) vm.run{ ServiceWizardPhotoLoader(f, ctx, it).load() } }
    // Takes the first recognition result and overwrites the note. A placeholder title is filled in
    // when the title is blank, so step 0 validation can pass.
    val voice=rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()){r->if(r.resultCode== android.app.Activity.RESULT_OK){transcript=r.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull().orEmpty(); if(transcript.isNotBlank()){f["note"]=transcript; if(f["title"].isNullOrBlank()) f["title"]="سرویس ثبت\u200cشده با صدا"}}}
    // The user JSON supplies the premium flag that gates the SMS switch.
    val user by vm.repo.user.collectAsState()
    Column(Modifier.fillMaxSize(), verticalArrangement=Arrangement.Top, horizontalAlignment=Alignment.Start){
        // Scrollable content; the action bar below stays pinned.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal=20.dp).padding(bottom=18.dp), verticalArrangement=Arrangement.spacedBy(16.dp), horizontalAlignment=Alignment.Start){
        // The step is shown 1-based out of two.
        RoadStepProgress(vm.serviceStep+1,2,if(vm.serviceStep==0)"اطلاعات سرویس" else "جزئیات و یادآور")
        if(carRecord!=null) Surface(shape=RoundedCornerShape(16.dp), color=blue){Row(Modifier.fillMaxWidth().padding(14.dp), horizontalArrangement=Arrangement.spacedBy(9.dp), verticalAlignment=Alignment.CenterVertically){Icon(Icons.Rounded.DirectionsCar, null, tint=accent); Text(carRecord.text("title"), fontWeight=FontWeight.Medium)}}
        if(vm.serviceStep==0){
            ServiceBasicsStep(f, !vm.busy, vm.formRawDates)
            Row(horizontalArrangement=Arrangement.spacedBy(10.dp), verticalAlignment=Alignment.Top){OutlinedButton({pick.launch("image/*")},Modifier.weight(1f)){Icon(Icons.Rounded.AttachFile,null,Modifier.size(19.dp)); Text(if(f["photo"].orEmpty().isBlank())"فاکتور" else "تغییر فاکتور")}
                // runCatching catches launch failures, such as no activity handling speech
                // recognition, and reports them through vm.status instead of crashing.
                OutlinedButton(onClick={runCatching{voice.launch(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM).putExtra(RecognizerIntent.EXTRA_LANGUAGE,"fa-IR"))}.onFailure{vm.status="تشخیص گفتار روی این گوشی در دسترس نیست"}},Modifier.weight(1f)){WizardVoiceButton()}
            }
        }else{
            RoadHeader("جزئیات سرویس","هزینه، فاکتور و یادآوری بعدی", RoadScene.SERVICE)
            Text(f["title"].orEmpty(), fontWeight=FontWeight.Bold, style=MaterialTheme.typography.headlineSmall)
            Small("این جزئیات اختیاری\u200cاند؛ هرچه لازم داری ثبت کن.")
            Panel{Input("هزینه (تومان)",f,"cost",number=true);Input("تعمیرگاه",f,"garage");Input("شرح کار و قطعات",f,"note",multi=true)}
            Panel{Heading("موعد بعدی");Input("کیلومترشمار در موعد بعدی",f,"nextKm",number=true,placeholder="مثلاً ۱۳۰۰۰۰");DateInput("تاریخ موعد بعدی",f,"nextDate", rawDates=vm.formRawDates);Small("با رسیدن هرکدام، یادآوری می\u200cشود. بازه را مطابق دفترچه و شرایط خودرو تعیین کن.")}
            // The switch stores "true" or "false" as text. It can be changed only by premium users
            // while nothing is busy.
            Panel{Row(verticalAlignment=Alignment.CenterVertically){Column(Modifier.weight(1f)){Heading("یادآور پیامکی");Small("جدا از اعلان رایگان گوشی")};Switch(checked=f["sms"]=="true", onCheckedChange={f["sms"]=it.toString()}, enabled=(user.optBoolean("premium") && !vm.busy))};if(!user.optBoolean("premium")) Small("با بسته\u0654 سالانه فعال می\u200cشود.")}
            OutlinedButton({pick.launch("image/*")},Modifier.fillMaxWidth()){Icon(Icons.Rounded.AttachFile,null); Text(if(f["photo"].orEmpty().isBlank())"افزودن فاکتور" else "تغییر عکس فاکتور")}
        }
        // The photo is a data URL, and substringAfter(',') drops its header before decoding.
        // remember(uri) avoids decoding on every recomposition. If decoding fails, no image shows,
        // but the remove and read buttons stay available. Removing clears both photo and
        // photoSource.
        f["photo"].orEmpty().takeIf{it.isNotBlank()}?.let{uri->Panel{remember(uri){runCatching{val bytes=Base64.decode(uri.substringAfter(','),Base64.DEFAULT); BitmapFactory.decodeByteArray(bytes,0,bytes.size)}.getOrNull()}?.let{Image(it.asImageBitmap(),"فاکتور پیوست",Modifier.fillMaxWidth().height(140.dp))}; Row{TextButton({f.remove("photo"); f.remove("photoSource")}){WizardDeletePhotoButton()}; TextButton({extract(vm,f,"invoice",uri,"")},enabled=!vm.busy){WizardReadInvoiceButton()}}}}
        // Lets the user send the captured transcript for extraction.
        if(transcript.isNotBlank()) Panel{Text(transcript);TextButton({extract(vm,f,"voice",null,transcript)},enabled=!vm.busy){WizardExtractButton()}}
        if(error.isNotBlank()) RoadNotice(error,urgent=true)
        // Deletion is offered only for an existing record, and only on step 1.
        if(vm.serviceStep==1 && record!=null) TextButton(onDelete){WizardDeleteServiceButton()}

        }
        Surface(color=paper, shadowElevation=5.dp){
            Column(Modifier.padding(horizontal=20.dp,vertical=12.dp).imePadding(), verticalArrangement=Arrangement.spacedBy(5.dp), horizontalAlignment=Alignment.Start){
        // The basic checks run on both steps, and on step 0 success only moves to step 1. On step
        // 1 blank values are skipped and numeric keys are stored as doubles, while an invalid
        // number sets an error without stopping the loop. sms becomes a boolean, e.g. "false"
        // turns into false, and other values are trimmed. A non-blank nextDate must also parse.
        Primary(text=if(vm.serviceStep==0)"ادامه" else if(vm.busy)"در حال ذخیره…" else "ذخیره\u0654 سرویس", icon=if(vm.serviceStep==0)Icons.AutoMirrored.Rounded.ArrowForward else Icons.Rounded.Check, enabled=!vm.busy, onClick={
            error=serviceBasicsError(f)
            if(error.isBlank() && vm.serviceStep==0) vm.serviceStep=1
            else if(error.isBlank()){val json=JSONObject();val numeric=setOf("mileage","cost","nextKm");f.forEach{(k,v)->if(v.isNotBlank()) when{k in numeric->digits(v).toDoubleOrNull().takeIf{it!=null&&it.isFinite()&&it>=0&&it<=1e16}?.let{json.put(k,it)}?:run{error="عدد معتبر و مثبت وارد کن"}; k=="sms" -> json.put(k,v=="true"); else->json.put(k,v.trim())}};f["nextDate"].orEmpty().takeIf{it.isNotBlank()}?.let{runCatching{LocalDate.parse(it)}.onFailure{error="تاریخ موعد بعدی معتبر نیست"}}
                // Saving happens only if neither the numeric nor the nextDate checks above set an
                // error.
                if(error.isBlank()) onSave("service",json)}
        })
        // Going back also clears any error shown for step 1.
        if(vm.serviceStep==1) TextButton({vm.serviceStep=0; error=""},Modifier.fillMaxWidth(),enabled=!vm.busy){WizardBackButton()}
    }
}}
}

/**
 * Guests are shown the login prompt and no request is sent.
 */
private fun extract(vm:CarViewModel,f:MutableMap<String,String>,task:String,image:String?,text:String){ if(vm.repo.space.value=="guest"){vm.showLogin();return}; vm.run{
    // Sends the task, the message and the image when one is given, then reads the "extracted"
    // object from the reply.
    val r=vm.repo.api.call("/v1/assistant","POST", JSONObject().put("task",task).put("message",text).apply{image?.let{put("image",it)}}).getJSONObject("extracted")
    // Only these five keys are copied, and only when present and non-null. They overwrite current
    // values as text, so numbers become strings the user must review before saving.
    for(k in setOf("title","date","mileage","cost","note")) if(r.has(k)&&!r.isNull(k)) f[k]=r.get(k).toString(); vm.status="پیشنهادها وارد شدند؛ تاریخ، کیلومتر و مبلغ را قبل از ذخیره بررسی کن"
}}
