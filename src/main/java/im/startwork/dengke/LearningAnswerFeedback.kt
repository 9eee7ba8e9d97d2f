/*
 * Plays answer feedback only when reveal gets the key last armed while the same identity stays
 * visible; poll, called repeatedly afterwards, advances a correct auto-advance answer 650 ms after
 * speech ends.
 */
package im.startwork.dengke

internal class LearningAnswerFeedback(
private val identity:()->String,
private val visible:()->Boolean,
private val now:()->Long,
private val speaking:()->Boolean,
private val haptic:(Boolean)->Unit,
private val pronounce:(List<String>)->Unit,
private val advance:()->Unit,
) {
private var armed=""
private var owner=""
private var automatic=false
private var due:Long?=null

fun cancel(){armed="";owner="";automatic=false;due=null}
fun arm(key:String){cancel();if(visible());else return;armed=key;owner=identity()}
fun reveal(key:String,correct:Boolean,texts:List<String>,autoAdvance:Boolean){
if(armed.isEmpty())return
// A stale key, changed identity or hidden view clears all state.
if(armed!=key||owner!=identity()||!visible()){cancel();return}
armed=""
automatic=correct&&autoAdvance
due=null
haptic(correct)
if(texts.isNotEmpty())pronounce(texts)
}
fun poll(){
if(owner!=identity()||!visible()){cancel();return}
if(automatic){
// Speaking clears the deadline, so the 650 ms restarts after speech.
if(speaking()){due=null;return}
val deadline=due?:(now()+650L).also{due=it}
if(now()>=deadline){cancel();advance()}
}
}
}
