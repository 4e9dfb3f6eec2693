/*
 * Builds the bottom sheet that manages the subtitles of one video. It finds the local copy of the
 * target video, derives the subtitle key from it, and re-reads the subtitle status each time the
 * store reports a change. It shows one of three states: a running job for this key, the generation
 * controls when a local copy exists, or a download offer when it does not. An advanced section
 * handles the rest of the work: turning subtitles on or off, choosing original or Russian,
 * translating, importing SRT/VTT files and deleting. Local import and launch errors appear in
 * `message`, and the shared job state supplies progress and results.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.rememberCoroutineScope
import com.google.mlkit.nl.translate.TranslateLanguage
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SubtitleSheet(target: SubtitleTarget,onDismiss:()->Unit){
 val context=LocalContext.current
 val haptics=rememberUiHaptics()
 val videos by VideoLibrary.videos.collectAsState()
 val change by SubtitleStore.changes.collectAsState()
 val job by SubtitleJobs.state.collectAsState()
 val cloud by CloudLibrary.transfer.collectAsState()
 // The local id comes from the target itself, or else from the offline id of the remote entry, so
 // a remote item that is already downloaded still finds its file.
 val localId=target.localId?:target.remote?.offlineId
 // Audio entries are skipped, so `video` is null and generation is not offered unless a local
 // video with this id exists.
 val video=videos.firstOrNull{!it.isAudio&&it.id==localId}
 // The key of the local video takes precedence, and `target.key` is the fallback, so every store
 // call below works on the same key as the running job.
 val key=video?.subtitleKey?:target.key
 // The change counter is a remember key here, so these store lookups run again after each store
 // update or when the key changes, and not on every recomposition.
 val exists=remember(change,key){SubtitleStore.exists(key)}
 val enabled=remember(change,key){SubtitleStore.enabled(key)}
 // The job state is shared by all videos, so only a busy job whose key matches counts as busy
 // here. Buttons elsewhere check `job.busy` instead, which also disables them while a job for
 // another video is running.
 val busy=job.busy&&job.key==key
 val hasRussian=remember(change,key){SubtitleStore.hasRussian(key)}
 val russianSelected=remember(change,key){SubtitleStore.russianSelected(key)}
 // The remember here takes no key, so the chosen source language survives a change of key.
 // `advancedOpen` has the key as a remember key and closes again when the key changes.
 var source by remember{mutableStateOf("auto")}
 var advancedOpen by remember(key){mutableStateOf(false)}
 val options=remember(context){context.getSharedPreferences("subtitle-options",Context.MODE_PRIVATE)}
 // The stored preference is read once, when the sheet is first composed. Later changes are written
 // back in the switch handler.
 var translateOnGenerate by remember{mutableStateOf(options.getBoolean("translate_to_russian",false))}
 var language by remember{mutableStateOf("auto")}
 var message by remember{mutableStateOf("")}
 var importing by remember{mutableStateOf(false)}
 var menu by remember{mutableStateOf(false)}
 // A closed section gives 90 degrees, which turns the right-pointing chevron downward. An open
 // section gives 270 degrees, which turns it upward, and the turn animates over 180 ms.
 val chevronRotation by animateFloatAsState(targetValue=if(advancedOpen)270f else 90f,animationSpec=tween(180),label="subtitle-advanced-arrow")
 val scope=rememberCoroutineScope()
 // The job starts once the notification permission request returns, whatever the user answered, so
 // generation does not depend on notifications being allowed. A failure at start is reported in
 // `message`.
 val permission=rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()){video?.let{runCatching{SubtitleJobs.start(context,it,language,translateOnGenerate)}.onFailure{message="Не удалось запустить распознавание"}}}
 // A null uri means the picker was cancelled, and nothing happens. Otherwise the import runs in a
 // coroutine. While it runs, `importing` disables the other actions.
 val document=rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()){uri:Uri?->
  if(uri!=null)scope.launch{
   importing=true
   message=""
   runCatching{withContext(Dispatchers.IO){SubtitleStore.import(key,uri)}}
    .onSuccess{message="Субтитры добавлены"}
    .onFailure{message=it.message?.takeIf{v->v.isNotBlank()}?:"Не удалось добавить субтитры"}
   importing=false
  }
 }
 val sheet=rememberModalBottomSheetState(skipPartiallyExpanded=true)
 ModalBottomSheet(onDismissRequest=onDismiss,sheetState=sheet,shape=MaterialTheme.shapes.large,containerColor=MaterialTheme.colorScheme.surface,tonalElevation=0.dp){
  Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal=16.dp).padding(bottom=20.dp),verticalArrangement=Arrangement.spacedBy(12.dp),horizontalAlignment=Alignment.Start){
   Row(horizontalArrangement=Arrangement.spacedBy(12.dp),verticalAlignment=Alignment.CenterVertically){
    Symbol(Glyph.Subtitles,tint=MaterialTheme.colorScheme.primary)
    Text("Субтитры",style=MaterialTheme.typography.titleLarge)
   }
   PencilDivider()
   Text(target.title,maxLines=1,overflow=TextOverflow.Ellipsis,style=MaterialTheme.typography.bodyMedium)
   if(busy){
    Text(job.message,style=MaterialTheme.typography.bodyMedium)
    // A known percent from 0 to 100 becomes a fraction, so 45 is drawn as 0.45. A null percent
    // shows an indeterminate bar.
    job.percent?.let{PencilProgress({it/100f},Modifier.fillMaxWidth())}?:LinearProgressIndicator(Modifier.fillMaxWidth())
    OutlinedButton(onClick={SubtitleJobs.cancel(context)},Modifier.fillMaxWidth(),shape=MaterialTheme.shapes.medium){Text("Отмена")}
   } else if(video!=null){
    Text("Язык речи",style=MaterialTheme.typography.labelLarge,color=MaterialTheme.colorScheme.onSurfaceVariant)
    FlowRow(horizontalArrangement=Arrangement.spacedBy(8.dp)){
     listOf("auto" to "Авто","ru" to "Русский","en" to "Английский").forEach{(v,t)->FilterChip(selected=language==v,onClick={if(language!=v)haptics.selection();language=v},label={Text(t)})}
    }
    Row(verticalAlignment=Alignment.CenterVertically){
     Text("Сразу переводить на русский",Modifier.weight(1f),style=MaterialTheme.typography.bodyMedium)
     Switch(checked=translateOnGenerate,onCheckedChange={
      haptics.selection()
      translateOnGenerate=it
      options.edit().putBoolean("translate_to_russian",it).apply()
     },enabled=!job.busy&&!importing)
    }
    Button(onClick={
     haptics.confirm()
     message=""
     permission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
    },Modifier.fillMaxWidth(),enabled=!job.busy&&!importing,shape=MaterialTheme.shapes.medium){Text(if(exists)"Создать заново" else "Создать субтитры")}
   } else {
    Text("Нужна копия видео на телефоне",style=MaterialTheme.typography.bodyMedium)
    // The download is offered only for remote targets. It is disabled while any cloud transfer is
    // busy or while the item cannot be downloaded.
    target.remote?.let{offline->OutlinedButton(onClick={CloudLibrary.startOffline(offline)},Modifier.fillMaxWidth(),enabled=offline.available&&!cloud.busy,shape=MaterialTheme.shapes.medium){Text(if(cloud.busy)"Видео скачивается…" else "Скачать для офлайн")}}
   }
   // The advanced toggle is hidden during a job for this key, and the section below is hidden as
   // well, so no edit can collide with the running job.
   if(!busy) TextButton(onClick={ haptics.selection(); advancedOpen=!advancedOpen },contentPadding=PaddingValues(end=8.dp)){
    Text("Дополнительно")
    Spacer(Modifier.width(4.dp))
    Symbol(Glyph.ChevronRight,modifier=Modifier.rotate(chevronRotation).size(18.dp))
   }
   AnimatedVisibility(
    visible=advancedOpen&&!busy,
    enter=fadeIn(animationSpec=tween(160))+expandVertically(animationSpec=tween(180)),
    exit=fadeOut(animationSpec=tween(120))+shrinkVertically(animationSpec=tween(160))
   ){Column(verticalArrangement=Arrangement.spacedBy(12.dp)){
    PencilDivider()
    // The enable switch and the translation controls appear only once subtitles exist for the key.
    if(exists)Row(verticalAlignment=Alignment.CenterVertically){
     Text("Показывать в плеере",Modifier.weight(1f))
     Switch(checked=enabled,onCheckedChange={haptics.selection();SubtitleStore.enable(key,it)})
    }
    if(exists){
     // The original/Russian choice appears only when a Russian track already exists.
     if(hasRussian)Row(horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.Top){
      FilterChip(selected=!russianSelected,onClick={haptics.selection();SubtitleStore.selectRussian(key,false)},label={Text("Оригинал")})
      FilterChip(selected=russianSelected,onClick={haptics.selection();SubtitleStore.selectRussian(key,true)},label={Text("Русский")})
     }
     Box(contentAlignment=Alignment.TopStart){
      TextButton(onClick={menu=true},enabled=!importing&&!job.busy){
       // The language tag is shown by its Russian display name, so "en" appears as «английский»,
       // while "auto" gets its own label.
       Text("Язык оригинала: ${if(source=="auto")"Авто" else Locale.forLanguageTag(source).getDisplayLanguage(Locale.forLanguageTag("ru"))}")
       Spacer(Modifier.width(4.dp))
       Symbol(Glyph.ChevronRight,modifier=Modifier.rotate(90f).size(18.dp))
      }
      ExpressiveMenu(expanded=menu,onDismissRequest={menu=false}){
       DropdownMenuItem(text={Text("Авто")},onClick={source="auto";menu=false})
       // Russian is left out as a source because it is the translation target. The remaining
       // languages are sorted by their Russian display names.
       TranslateLanguage.getAllLanguages().filter{it!="ru"}.sortedBy{Locale.forLanguageTag(it).getDisplayLanguage(Locale.forLanguageTag("ru"))}.forEach{language->DropdownMenuItem(text={Text(Locale.forLanguageTag(language).getDisplayLanguage(Locale.forLanguageTag("ru")))},onClick={source=language;menu=false})}
      }
     }
     // The translation uses the source picked in the menu, and "auto" is passed on as is. A
     // failure at start is reported in `message`.
     OutlinedButton(onClick={
      message=""
      runCatching{SubtitleJobs.translate(context,key,source)}.onFailure{message="Не удалось запустить перевод"}
     },Modifier.fillMaxWidth(),enabled=!job.busy&&!importing,shape=MaterialTheme.shapes.medium){Text(if(hasRussian)"Перевести заново" else "Перевести на русский")}
    }
    // The picker accepts any MIME type, and the file is read through `SubtitleStore.import` with
    // the same key. The label reads "Replace" when subtitles already exist.
    OutlinedButton(onClick={haptics.selection();document.launch(arrayOf("*/*"))},Modifier.fillMaxWidth(),enabled=!busy&&!importing,shape=MaterialTheme.shapes.medium){Text(if(importing)"Импорт…" else if(exists)"Заменить из SRT/VTT" else "Импорт SRT/VTT")}
    // Deletion is blocked only by an import in progress, not by a running job.
    if(exists)TextButton(onClick={
     haptics.selection()
     runCatching{SubtitleStore.remove(key)}
      .onFailure{message="Не удалось удалить субтитры"}
    },enabled=!importing){Text("Удалить")}
   }}
   // a successful job's "…готовы" message is shortened to "Готово"
   if(job.key==key&&!job.busy&&job.message.isNotBlank())Text(if(!job.error&&job.message.endsWith("готовы"))"Готово" else job.message,color=if(job.error)MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,style=MaterialTheme.typography.bodySmall)
   // Local messages always use the error color, including the success text after an import.
   if(message.isNotBlank())Text(message,color=MaterialTheme.colorScheme.error,style=MaterialTheme.typography.bodySmall)
  }
 }
}
